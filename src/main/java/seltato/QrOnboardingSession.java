/*
 * Keeps the state of a QR-code onboarding session. On creation it takes the global onboarding
 * timeout and draws an 8-character one-time password that no later call replaces. buildCreateUrl
 * joins the configured mobile URL scheme, the value of getSecSignIdName(), the organisation's
 * mobile host and port, and that password into a create URL. createQrCodeBase64 renders that URL
 * as a QR image and returns the image as Base64 text. Server host and QR payload are plain values
 * that callers set and read.
 */
package seltato;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Random;

import welroren.http.TCPHostPort;

public class QrOnboardingSession extends AbstractServerSession
{
	/** The one-time password put into the create URL */
	private String password;
	private String serverHost;
	private String qrPayload;

	public QrOnboardingSession(String id, String origin, InetAddress ip, String userAgent, Long timeout)
	{
		super(id, origin, ip, userAgent, timeout);

		// uses the global onboarding timeout
		sessionTimeout = AppContext.getInstance().getConfig().getOnBoardingTimeout();

		// The password is drawn once here and has no setter, so every URL built from this session
		// carries the same password.
		password = generatePassword();
	}

	@Override
	public int getType()
	{
		return 12;
	}

	public void setServerHost(String host)
	{
		serverHost = host;
	}

	public String getServerHost()
	{
		return serverHost;
	}

	public String getQrPayload()
	{
		return qrPayload;
	}

	public void setQrPayload(String qrPayload)
	{
		this.qrPayload = qrPayload;
	}

	public String getPassword()
	{
		return password;
	}

	public String buildCreateUrl() throws ErrorCodeException
	{
		// generate the url in this format:
		// <scheme>://create?secsignid=...&idserverurl=...&password=...
		TCPHostPort host;
		try
		{
			// A missing or malformed mobile host setting surfaces as MalformedURLException and is
			// rethrown as ErrorCodeException, so no URL is returned without its server part.
			host = AppContext.getInstance().getConfig().getMobileHostPort(getOrgId());
		}
		catch (MalformedURLException exc)
		{
			throw new ErrorCodeException("Can't create QR code since the SecSign ID Server mobile host and port " +
					"are not set in the properties file: " + exc.getMessage(), exc);
		}

		String secSignScheme = AppContext.getInstance().getConfig().getMobileUrlScheme();

		final StringBuilder url = new StringBuilder();
		url.append(secSignScheme).append("://");
		url.append("create?");
		url.append("secsignid=").append(getSecSignIdName()).append("&");
		url.append("idserverurl=").append(host).append("&");
		url.append("password=").append(getPassword());

		return url.toString();
	}

	public String createQrCodeBase64() throws ErrorCodeException
	{
		final String content = buildCreateUrl();
		Logger.logVerbose("Generating OnBoarding Create QR code for " + content);

		BufferedImage qrImage = ImageDownloader.createQrCode(content);
		// A null image means rendering failed; it is logged and reported as an error rather than
		// passed on to the encoder.
		if (qrImage == null)
		{
			Logger.logError("Could not generate onboarding QR code");
			throw new ErrorCodeException("Failed to create QR code");
		}

		try
		{
			// The image is turned into bytes, Base64-encoded and read as UTF-8 text; a failure in
			// any of these steps becomes the same "Failed to create QR code" error.
			return new String(Base64Codec.encode(ImageUtils.toBytes(qrImage), false), StandardCharsets.UTF_8);
		}
		catch (Exception exc)
		{
			Logger.logError("Could not convert QR code to base64.");
			throw new ErrorCodeException("Failed to create QR code", exc);
		}
	}

	private static String generatePassword()
	{
		// generate a random 8 character password of the digits 1-9 and the lower case letters except i, l and o
		final Random rand = AppContext.getRandom();

		char[] pw = new char[8];

		for (int i = 0; i < 8; i++)
		{
			// k is uniform over 0..31, one value per allowed character: 0-8 map to '1'-'9', 9-16
			// to 'a'-'h', 17-18 to 'j'-'k', 19-20 to 'm'-'n', 21-31 to 'p'-'z'; for example k=17
			// gives 106 ('j') and k=31 gives 122 ('z').
			int k = rand.nextInt(32);
			if (k < 9)
			{
				pw[i] = (char) (49 + k);
			}
			else if (k < 17)
			{
				pw[i] = (char) (97 + k - 9);
			}
			else if (k < 19)
			{
				pw[i] = (char) (106 + k - 17);
			}
			else if (k < 21)
			{
				pw[i] = (char) (109 + k - 19);
			}
			else
			{
				pw[i] = (char) (112 + k - 21);
			}
		}

		return new String(pw);
	}

	@Override
	protected void releaseConnection(Connection conn)
	{
		// nothing to do now
	}

	@Override
	protected String getSessionName()
	{
		return null;
	}
}
