/*
 * Stand-in for the maker's SDK exception, which is not served: an error code and a message.
 */
package cn.bmob.v3.exception;

public class BmobException extends Exception {

    private static final long serialVersionUID = 1L;

    private int errorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BmobException(String message) {
        super(message);
    }

    public BmobException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "BmobException(" + errorCode + "): " + getMessage();
    }
}
