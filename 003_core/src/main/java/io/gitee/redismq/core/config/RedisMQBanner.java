/*
 * Prints an ASCII-art banner to standard output, followed directly by the version text passed in.
 */
package io.gitee.redismq.core.config;

public class RedisMQBanner {

    private static final String BANNER =
            "  _____  ______ _____ _____  _____       _____ _______ _____  ______          __  __ \n" +
                    " |  __ \\|  ____|  __ \\_   _|/ ____|     / ____|__   __|  __ \\|  ____|   /\\   |  \\/  |\n" +
                    " | |__) | |__  | |  | || | | (___ _____| (___    | |  | |__) | |__     /  \\  | \\  / |\n" +
                    " |  _  /|  __| | |  | || |  \\___ \\______\\___ \\   | |  |  _  /|  __|   / /\\ \\ | |\\/| |\n" +
                    " | | \\ \\| |____| |__| || |_ ____) |     ____) |  | |  | | \\ \\| |____ / ____ \\| |  | |\n" +
                    " |_|  \\_\\______|_____/_____|_____/     |_____/   |_|  |_|  \\_\\______/_/    \\_\\_|  |_|\n" +
                    "                                                                                   ";


    /**
     * The version lands right after the art's trailing spaces, on the same last line with no
     * separator; a null version prints as the word null through string concatenation.
     */
    public static void PrintBanner(String version) {
        System.out.println(BANNER + version);
    }
}
