/*
 * Sends mail with a minimum interval between sends unless a send is forced, and can start a thread
 * that watches SMTP client connections. The constructor stores the interval and starts the
 * monitor. setLicenseSuffix prepares text that sendThrottledMail appends to the subject for
 * matching recipients. The last send time is kept in one field shared by all calls on the
 * instance.
 */
package seltato;

import welroren.mail.SmtpHostPort;

public class ThrottledMailSender extends MailSender {

  private long lastSentMillis;
  private int minIntervalSeconds;
  private String licenseSuffix;

  public ThrottledMailSender(int minIntervalSeconds, int clientConnectionsMonitorTimeoutMinutes) {
    this.minIntervalSeconds = minIntervalSeconds;

    // A timeout of zero or less skips the monitor; otherwise the thread is also registered as the
    // SmtpMailSender listener.
    if (0 < clientConnectionsMonitorTimeoutMinutes) {
      /*
       * start a thread that monitors the SMTP client connections
       */
      SmtpClientConnectionsMonitorThread clientConnectionsMonitorThread =
          new SmtpClientConnectionsMonitorThread(clientConnectionsMonitorTimeoutMinutes);
      clientConnectionsMonitorThread.setName(
          "SmtpClientConnectionsMonitor-" + IdentityUtil.identityOf(clientConnectionsMonitorThread));
      clientConnectionsMonitorThread.start();
      SmtpMailSender.setListener(clientConnectionsMonitorThread);
    }
  }

  public void setLicenseSuffix(String licenseName) {
    this.licenseSuffix = " [SecPKI Server licenced to: " + licenseName + "]";
  }

  /**
   * Returns false when throttled and otherwise the result of sendMail; a null recipient throws
   * StatusException before any throttling.
   */
  public boolean sendThrottledMail(String subject, String from, String to, String cc, String bcc,
      String replyTo, MailAttachment[] attachments, SmtpHostPort host,
      TlsSessionCache httpSettings, int timeoutConnect, int timeoutResponse, boolean force)
          throws StatusException {
    if (null == to) {
      throw new StatusException("Cannot send e-mail since recipient is null.");
    }
    /*
     * unless forced, send at most one mail per minIntervalSeconds to the administrator
     */
    long now = System.currentTimeMillis();
    // lastSentMillis starts at 0, so the first call passes. Integer division truncates: 59999 ms
    // gives 59 s, which is still below an interval of 60.
    long delta = (now - lastSentMillis) / 1000;// in seconds
    if (!force && delta < minIntervalSeconds) {
      Logger.logWarning("E-mail about \"" + subject
          + "\" is not sent to the administrator, because the previous e-mail was only " + delta
          + " seconds ago.");
      return false;
    }
    // The timestamp is set for forced sends too, and before sendMail runs, so either one delays
    // the next unforced mail.
    lastSentMillis = now;
    /*
     * mails to the vendor's own addresses carry the licence holder in the subject
     */
    String subjectWithLicSuffix = subject;
    // indexOf > 0 requires the domain text after the first character of the lowercased recipient,
    // and the suffix is added only once setLicenseSuffix has been called.
    if (licenseSuffix != null && to.toLowerCase().indexOf("@vendor.example") > 0) {
      subjectWithLicSuffix = subject + licenseSuffix;
    }
    return sendMail(subjectWithLicSuffix, from, to, cc, bcc, replyTo, attachments, host, httpSettings, timeoutConnect, timeoutResponse);
  }
}
