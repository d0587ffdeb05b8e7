/*
 * A region denial (status 500, code region_denied) carrying the server's notice text.
 */
package app.session;

public final class NoticeError extends RuntimeException {
    public final String notice;

    public NoticeError(String notice) {
        super(notice);
        this.notice = notice;
    }

    public final String getNotice() {
        return notice;
    }
}
