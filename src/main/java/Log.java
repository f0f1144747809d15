/**
 * Diagnostic output: each line goes to the console.
 */
public final class Log {
    /**
     * Prints the line as is, adding only the line separator.
     */
    public static final void write(String line) {
        System.out.println(line);
    }
}
