/*
 * Groups the potentiostat's checked exceptions. The outer class adds nothing to Exception, and
 * each nested kind offers the four usual constructors.
 */
package director;

public class PotentiostatException extends Exception {

    /**
     * This is an inner, non-static class that extends Exception rather than the outer class.
     * Creating one therefore needs an enclosing PotentiostatException instance, as in outer.new
     * NoModuleResponseException().
     */
    public class NoModuleResponseException extends Exception {
        public NoModuleResponseException() {
        }

        public NoModuleResponseException(String message) {
            super(message);
        }

        public NoModuleResponseException(Throwable cause) {
            super(cause);
        }

        public NoModuleResponseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public class ReadingStreamRevivalException extends Exception {
        public ReadingStreamRevivalException() {
        }

        public ReadingStreamRevivalException(String message) {
            super(message);
        }

        public ReadingStreamRevivalException(Throwable cause) {
            super(cause);
        }

        public ReadingStreamRevivalException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
