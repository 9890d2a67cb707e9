// Part of the stand-in Paper server: the console's output, one whole text at a time.
package standin;

final class Out {
    private Out() {
    }

    /** Prints each line of the text after the prefix. */
    static synchronized void lines(String prefix, String text) {
        for (String line : text.split("\n", -1)) {
            System.out.println(prefix + line);
        }
        System.out.flush();
    }
}
