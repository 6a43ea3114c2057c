/*
 * Result codes sent as integers in CLI responses: 0 success, 1 not found, 2 internal error.
 */
package ch.hin.hinac2.cli;

public enum CLIResult {

    SUCCESS(0),
    NOT_FOUND(1),
    INTERNAL_ERROR(2);

    private final int code;

    CLIResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
