package gui;

/**
 * Error message: the message dialog with the error picture.
 */
public class ErrorDialog extends MessageDialog {

    /**
     * Each new ErrorDialog puts its OK button here.
     */
    public static javax.swing.JButton errOk;

    public ErrorDialog() {
        super("pic/error.png");
        errOk = ok;
    }
}
