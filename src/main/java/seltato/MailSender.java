package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import welroren.mail.SmtpHostPort;

public class MailSender {
    /**
     * Sends one e-mail through the given SMTP host. It returns false when no host is configured,
     * when there are no recipients, or on any failure other than an SMTP error reply. It throws
     * StatusException for a null sender and for SMTP error replies, which keep their reply code.
     */
    public static boolean sendMail(String content, String subject,
		      String toadr, String ccadr, String fromname,
		      String toname, MailAttachment[] attachments, SmtpHostPort hostPort,
                      TlsSessionCache tlsSessionCache, int forceStartTlsLevel, int connectionTimeout) throws StatusException
    {
        // A missing host configuration is only logged, so callers get false rather than an
        // exception.
        if (null == hostPort) {
            Logger.logWarning("Cannot send mail: missing secappserver.mail.admin.provider=...");
	    return(false);
        }
	if (null == fromname) {
            throw new StatusException("Cannot send e-mail since the 'from' parameter is null.");
	}
	Logger.logVerbose("Preparing the MIME body of the e-mail to send.");
	content = StringUtils.emptyIfNull(content);
	subject = StringUtils.emptyIfNull(subject);
	try {
	    // 0: plain text, 1: HTML
	    int type = 0;

	    // The plain-text-only setting wins over HTML detection: HTML content is converted to text
	    // and sent as a single plain part.
	    if (Boolean.TRUE.equals(hostPort.isSendPlainTextOnly())) {
                type = 0;
		content = HtmlToText.htmlToText(content);
	    } else if (content.contains("<html") || content.contains("</html>")) {
		// HTML is recognised only by the substring "<html" or "</html>"; anything else goes out as
		// plain text.
		type = 1;
	    }

            MimePart contentPart;
            MultipartPart alternativePart = null;
	    if (type == 1) {
                alternativePart = new MultipartPart(null, "alternative");

                // The text rendering comes first and the HTML second, because in
                // multipart/alternative the last part is the preferred one.
                byte[] content1 = SmtpMailSender.normalizeLines(HtmlToText.htmlToText(content)).getBytes(StandardCharsets.UTF_8);
                MimePart contentPart1 = new MimePart(null, 0, content1, 1, null);
                contentPart1.setParent(alternativePart);
                alternativePart.addPart(contentPart1);

                byte[] content2 = SmtpMailSender.normalizeLines(content).getBytes(StandardCharsets.UTF_8);
                MimePart contentPart2 = new MimePart(null, 1, content2, 1, null);
                contentPart2.setParent(alternativePart);
                alternativePart.addPart(contentPart2);

                // find out whether there will be multi parts to consider the attachments
                boolean multiPartsFlag = null != attachments && attachments.length > 0;

                // Without attachments the alternative part is wrapped in multipart/related. With
                // attachments, the related or mixed wrapping is built below.
                if (multiPartsFlag) {
                    // there will also be some attachments, so stick to the alternative MIME "structure"
                    contentPart = alternativePart;
                } else {
                    // add the multi part MIME "related" for the contents
                    MultipartPart relatedPart = new MultipartPart(null, "related");
                    relatedPart.addPart(alternativePart);
                    alternativePart.setParent(relatedPart);
                    // select the highest entity for writing out
                    contentPart = relatedPart;
                }
	    } else {
                byte[] content2 = SmtpMailSender.normalizeLines(content).getBytes(StandardCharsets.UTF_8);
                contentPart = new MimePart(null, type, content2, 1, null);
            }

            MimePart finalPart = contentPart;

            if (null != attachments && attachments.length > 0) {
                // has attachments:
                //     create the appropriate multiparts entities around

                MimePart topMostPart;
                MultipartPart mixedPart = new MultipartPart(null, "mixed");
                MultipartPart relatedPart = new MultipartPart(null, "related");

                // Null entries are skipped. An attachment with null data is still attached, and
                // its size is logged as "null".
                for (MailAttachment at : attachments) {
                    if (at != null) {
                        byte[] d = at.getData();
                        String fn = at.getFileName();
                        Logger.logVerbose("Attaching the file '" + fn + "' of " + (d == null ? "null" : Integer.toString(d.length)) + " bytes to the e-mail to send.");
                        MimePart attachedPart = new MimePart(null, 4, d, 2, fn);
                        if (at.getContentId() != null) {
                            String cId = StringUtils.wrap(at.getContentId(), '<', '>');
                            attachedPart.setContentId(cId);
                        }
                        if (at.getContentType() != null) {
                            attachedPart.setContentType(at.getContentType());
                        }
                        // Inline attachments go into multipart/related next to the body, so they
                        // can be referenced by Content-ID. All others go into multipart/mixed.
                        if (at.isInline()) {
                            attachedPart.setDisposition("inline");
                            relatedPart.addPart(attachedPart);
                        } else {
                            mixedPart.addPart(attachedPart);
                        }
                    }
                }

                // Resulting trees: only regular attachments give mixed[body, attachments]; inline
                // and regular give mixed[related[body, inline], attachments]; only inline gives
                // related[body, inline]. If every entry was null, mixed holds just the body.
                if (!relatedPart.hasParts()) {
                    topMostPart = mixedPart;
                    // Index 0 keeps the body ahead of the attachments.
                    mixedPart.insert(finalPart, 0);
                    finalPart.setParent(mixedPart);
                } else {
                    if (mixedPart.hasParts()) {
                        mixedPart.insert(relatedPart, 0);
                        relatedPart.setParent(mixedPart);
                        topMostPart = mixedPart;
                    } else {
                        topMostPart = relatedPart;
                    }

                    relatedPart.insert(finalPart, 0);
                    finalPart.setParent(relatedPart);
                }

                // switch over the top-most part to write out
                finalPart = topMostPart;
            }

            // Applied to the top-most part, so the hook sees the complete body tree.
            finalPart = wrapBodyPart(finalPart);

            // compose the header data around
            NameAndAddress mm = new NameAndAddress(fromname);
            String fromHeader = mm.formatAddress("utf-8");
            // The SMTP envelope sender is the bare address in angle brackets; the From header uses
            // the UTF-8 formatted name and address.
            String fromEnvelope = StringUtils.wrap(mm.getAddress(), '<', '>');

            // build up the To:, CC: and then the overall list of recipients.
            java.util.StringTokenizer tok;
            String delims = "\t\n\r\f ,;";
            tok = new java.util.StringTokenizer(toadr, delims);
            java.util.List<NameAndAddress> toList = new java.util.ArrayList();
            while (tok.hasMoreTokens()) {
                String n = tok.nextToken();
                toList.add(new NameAndAddress(null, n));
            }
            String toToHeader[] = new String[toList.size()];
            for (int i = 0; i < toList.size(); ++i) {
                toToHeader[i] = toList.get(i).formatAddress("utf-8");
            }

            java.util.List<NameAndAddress> ccList = new java.util.ArrayList();
            if (null != ccadr) {
                delims = "\t\n\r\f ,;";
                tok = new java.util.StringTokenizer(ccadr, delims);
                while (tok.hasMoreTokens()) {
                    String n = tok.nextToken();
                    ccList.add(new NameAndAddress(null, n));
                }
            }
            String ccToHeader[] = new String[ccList.size()];
            for (int i = 0; i < ccList.size(); ++i) {
                ccToHeader[i] = ccList.get(i).formatAddress("utf-8");
            }

            // Envelope recipients hold the To entries first and then the Cc entries, e.g. 2 To and
            // 1 Cc give 3 entries with the Cc at index 2.
            String recipients[] = new String[toToHeader.length + ccToHeader.length];

            if (recipients.length < 1) {
                Logger.logError("Email cannot be sent, because it does not have any recipients.");
                return(false);
            }

            for (int i = 0; i < toList.size(); ++i) {
                recipients[i] = "<" + toList.get(i) + ">";
            }

            for (int i = 0; i < ccList.size(); ++i) {
                String mailAddr = "<" + ccList.get(i) + ">";
                recipients[i + toToHeader.length] = mailAddr;
            }

            SmtpMailSender.sendMail(fromEnvelope, recipients, hostPort, new MailBody(fromHeader, toToHeader, ccToHeader, toname, subject, null, finalPart), tlsSessionCache, forceStartTlsLevel, connectionTimeout);
        } catch (SmtpResponseException e) {
            throw new StatusException(e.getCode(), e.getMessage(), e);
	} catch (Exception e) {
            Logger.logException(e, "Cannot send mail");
            return(false);
	}
        return(true);
    }

    /** Milliseconds to wait for the SMTP server when the settings give no time. */
    private static final int DEFAULT_SMTP_TIMEOUT = 60000;

    /**
     * Sends one e-mail as {@link #sendMail(String, String, String, String, String, String,
     * MailAttachment[], SmtpHostPort, TlsSessionCache, int, int)} does, waiting for the SMTP server as
     * long as the server settings allow (secappserver.sockettimeout). The TLS versions offered are
     * those of the SMTP client; tlsMin and tlsMax (minor versions of TLS 1.x) only have to form a
     * range.
     *
     * @return false when nothing was sent (see the static method)
     */
    public boolean sendMail(String content, String subject, String toadr, String ccadr, String fromname,
                            String toname, TlsSessionCache tlsSessionCache, MailAttachment[] attachments,
                            SmtpHostPort hostPort, int tlsMin, int tlsMax, boolean disableHtmlEscaping) throws StatusException {
        if (tlsMin > tlsMax) {
            Logger.logWarning("Cannot send mail: the lowest TLS version allowed (1." + tlsMin + ") is above the highest (1." + tlsMax + ").");
            return false;
        }
        AppContext context = AppContext.getCurrent();
        int timeout = context != null ? context.getServerOptions().getSocketTimeout() : DEFAULT_SMTP_TIMEOUT;
        return sendMail(content, subject, toadr, ccadr, fromname, toname, attachments, hostPort, tlsSessionCache, timeout, timeout);
    }

    /**
     * Sends one e-mail as the static method does, waiting timeoutSeconds for the SMTP server and
     * trying again up to retryCount times when nothing could be sent.
     *
     * @return whether the mail was sent
     */
    public boolean sendMail(String content, String subject, String toadr, String ccadr, String fromname,
                            String toname, MailAttachment[] attachments, SmtpHostPort hostPort,
                            TlsSessionCache tlsSessionCache, int timeoutSeconds, int retryCount, boolean plainText) throws StatusException {
        int timeout = timeoutSeconds > 0 ? timeoutSeconds * 1000 : DEFAULT_SMTP_TIMEOUT;
        String text = content;
        if (plainText && content != null) {
            try {
                text = HtmlToText.htmlToText(content);
            } catch (IOException e) {
                Logger.logWarning("Mail text not converted to plain text, sent as it is: " + e.getMessage());
            }
        }
        for (int attempt = 0; attempt <= Math.max(0, retryCount); attempt++) {
            if (sendMail(text, subject, toadr, ccadr, fromname, toname,
                    attachments, hostPort, tlsSessionCache, timeout, timeout)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one e-mail as the static method does, over the given TLS context and waiting the given
     * milliseconds for the SMTP server. The content goes out as it is (see the static method for
     * how HTML is recognised).
     *
     * @return whether the mail was sent
     */
    public boolean sendMail(String content, String subject, String toadr, String ccadr, String fromname,
                            String toname, MailAttachment[] attachments, SmtpHostPort hostPort, int connectTimeout,
                            int readTimeout, TlsSessionCache tlsSessionCache, boolean disableHtmlEscaping) throws StatusException {
        return sendMail(content, subject, toadr, ccadr, fromname, toname, attachments, hostPort, tlsSessionCache,
                connectTimeout, readTimeout);
    }

    /**
     * Hook applied to the body part before sending; returns the part as it is.
     */
    protected static MimePart wrapBodyPart(MimePart bodyPart) {
        return bodyPart;
    }

}
