/*
 * One-method contract yielding a float array, implementable as a lambda.
 */
package director;

@FunctionalInterface
public interface UserValueInterface2 {
    public float[] getUserValue2();
}
