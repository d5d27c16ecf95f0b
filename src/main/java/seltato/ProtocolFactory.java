/*
 * Turns a portfolio, its history and the protocol options into a PDF returned as an HttpResponse.
 * Each static create builds a fresh instance and calls buildProtocol or buildStamp. That method
 * calls startDocument, then writes heading, bold and line text, and ends with finish, which builds
 * the PDF bytes. The fields builder, page and y form a shared writing cursor. startDocument must
 * run before any text is written, and write moves y down and opens new pages as the text needs
 * them.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Builds the signature protocol of a workflow portfolio as a PDF: the portfolio's data followed by
 * every history entry with the details the organisation's protocol configuration switches on. A
 * public protocol leaves out the personal data of the participants (addresses, phone numbers,
 * network data and eID attributes). The stamp of an external signer is a one page PDF naming the
 * signer and the portfolio.
 */
public class ProtocolFactory {

	/**
	 * y grows from TOP down the page, and a new page opens once y passes BOTTOM. MAX_CHARS is a
	 * fixed character count per line, whatever the font size.
	 */
	private static final int LEFT = 50;
	private static final int TOP = 60;
	private static final int BOTTOM = 800;
	private static final int LINE = 14;
	private static final int MAX_CHARS = 95;

	private final WorkflPortfolio portfolio;
	private final WorkflowConf workflowConf;
	private final WorkflProtConf protConf;
	private final AppContext appContext;
	private final Connection connection;

	/**
	 * Writing cursor for the document being built, set by startDocument and moved only by write.
	 */
	private PdfDocumentBuilder builder;
	private PdfPage page;
	private int y;

	public ProtocolFactory(WorkflPortfolio portfolio, WorkflowConf workflowConf, WorkflProtConf protConf, AppContext appContext,
			Connection connection) {
		this.portfolio = portfolio;
		this.workflowConf = workflowConf;
		// A null configuration becomes a new WorkflProtConf, so later code can call its getters
		// without a null check. Each option then holds whatever a new instance holds.
		this.protConf = protConf != null ? protConf : new WorkflProtConf();
		this.appContext = appContext;
		this.connection = connection;
	}

	/**
	 * The protocol of the portfolio.
	 *
	 * @param publicProtocol leave out the personal data of the participants
	 * @param preview mark the protocol as a preview of a portfolio still running
	 */
	public static HttpResponse create(WorkflPortfolio portfolio, WorkflowConf workflowConf, WorkflProtConf protConf,
			boolean publicProtocol, boolean preview, AppContext appContext, Connection connection) throws ErrorCodeException {
		return new ProtocolFactory(portfolio, workflowConf, protConf, appContext, connection).buildProtocol(publicProtocol, preview);
	}

	/**
	 * The stamp of an external signer of the portfolio.
	 */
	public static HttpResponse create(WorkflPortfolio portfolio, WflPfStepSigner signer, WorkflowConf workflowConf,
			WorkflProtConf protConf, boolean publicProtocol, AppContext appContext, Connection connection) throws ErrorCodeException {
		return new ProtocolFactory(portfolio, workflowConf, protConf, appContext, connection).buildStamp(signer, publicProtocol);
	}

	/**
	 * The protocol: portfolio data, then the history entries in their order.
	 */
	public HttpResponse buildProtocol(boolean publicProtocol, boolean preview) throws ErrorCodeException {
		List<WorkflowHistory> history;
		try {
			// The history is read before startDocument, so a database failure raises an
			// ErrorCodeException before any PDF state exists.
			history = new WorkflowHistoryDao2(appContext, null).findByPortfolioId(portfolio.getId(), connection);
		} catch (SQLException | StatusException e) {
			throw new ErrorCodeException("Cannot read the history of portfolio " + portfolio.getId() + " for its protocol.", e);
		}

		startDocument();
		heading("Signature protocol" + (preview ? " (preview)" : ""));
		portfolioLines();
		// Leaves one blank line between the portfolio block and the first history entry.
		y += LINE;
		for (WorkflowHistory entry : history) {
			historyLines(entry, publicProtocol);
		}
		// An empty history still gets a line, so the protocol never ends right after the portfolio
		// data.
		if (history.isEmpty()) {
			line("No workflow actions recorded.");
		}
		return finish("protocol_" + portfolio.getTransactionId() + ".pdf");
	}

	/**
	 * One page with the signer and the portfolio data.
	 */
	public HttpResponse buildStamp(WflPfStepSigner signer, boolean publicProtocol) throws ErrorCodeException {
		startDocument();
		heading("Signature of an external signer");
		line("Signer: " + text(signer.getSignerName()));
		if (Boolean.TRUE.equals(protConf.getAddFullName())) {
			line("Name: " + text(join(signer.getSignerFirstName(), signer.getSignerLastName())));
		}
		// The e-mail address appears only when the protocol is not public, the option is on and an
		// address exists.
		if (!publicProtocol && Boolean.TRUE.equals(protConf.getAddEmailAddress()) && signer.getEmailAddress() != null) {
			line("E-mail: " + mask(signer.getEmailAddress(), protConf.getMaskEmailAddress()));
		}
		line("Step: " + text(signer.getWorkflPfStepId()));
		y += LINE;
		portfolioLines();
		return finish("stamp_" + portfolio.getTransactionId() + "_" + signer.getId() + ".pdf");
	}

	private void portfolioLines() {
		line("Transaction: " + text(portfolio.getTransactionId()));
		line("Portfolio: " + text(portfolio.getShortName()) + " (ID " + portfolio.getId() + ")");
		if (portfolio.getWorkflowContextName() != null) {
			line("Context: " + portfolio.getWorkflowContextName());
		}
		if (portfolio.getWorkflowPresetName() != null) {
			line("Preset: " + portfolio.getWorkflowPresetName());
		}
		// The status is checked for null before intValue, because unboxing a null would throw.
		if (portfolio.getWorkflPfStatusId() != null) {
			line("Status: " + WorkflPfStatusDao.describeStatus(portfolio.getWorkflPfStatusId().intValue()));
		}
		line("Started: " + date(portfolio.getDateStarted()) + " by " + text(portfolio.getStartedByName()));
		if (Boolean.TRUE.equals(protConf.getAddPrtfMetaData()) && portfolio.getNote() != null) {
			line("Note: " + portfolio.getNote());
		}
		// The time stamp is taken when the document is built, not from the portfolio.
		line("Created: " + date(new Date()));
	}

	private void historyLines(WorkflowHistory entry, boolean publicProtocol) {
		// Each entry starts with a bold line of its date and, when set, its described status; a
		// missing date prints "-".
		if (entry.getWorkflPfStatusId() != null) {
			bold(date(entry.getLoginDate()) + "  " + WorkflPfStatusDao.describeStatus(entry.getWorkflPfStatusId().intValue()));
		}
		else {
			bold(date(entry.getLoginDate()));
		}
		line("User: " + text(entry.getUserName()));
		if (Boolean.TRUE.equals(protConf.getAddFullName())) {
			String name = join(entry.getFirstName(), entry.getLastName());
			if (!name.isEmpty()) {
				line("Name: " + name);
			}
		}
		if (entry.getSignerName() != null) {
			line("Signer: " + entry.getSignerName());
		}
		if (Boolean.TRUE.equals(protConf.getAddLoginInfo()) && entry.getLoginType() != null) {
			line("Login: " + entry.getLoginType());
		}
		if (Boolean.TRUE.equals(protConf.getAddAuthInfo()) && entry.getWflStepAccessType() != null) {
			line("Access type: " + entry.getWflStepAccessType());
		}
		if (Boolean.TRUE.equals(protConf.getAddSigApprvInfo()) && entry.getSigApprovalType() != null) {
			line("Signature approval: " + entry.getSigApprovalType());
		}
		if (entry.getDocumentHash() != null) {
			line("Document hash (" + text(entry.getDocumentHashAlg()) + "): " + entry.getDocumentHash());
		}
		// Everything in this block is personal data and is left out of a public protocol, whatever
		// the options say.
		if (!publicProtocol) {
			if (Boolean.TRUE.equals(protConf.getAddEmailAddress()) && entry.getEmailAddress() != null) {
				line("E-mail: " + mask(entry.getEmailAddress(), protConf.getMaskEmailAddress()));
			}
			if (Boolean.TRUE.equals(protConf.getAddTelefonNumber()) && entry.getPhoneNumber() != null) {
				line("Phone: " + mask(entry.getPhoneNumber(), protConf.getMaskTelefonNumber()));
			}
			if (Boolean.TRUE.equals(protConf.getAddIpAddress()) && entry.getBrowserIpAddr() != null) {
				line("IP address: " + entry.getBrowserIpAddr());
			}
			if (Boolean.TRUE.equals(protConf.getAddBrowserUsrAgnt()) && entry.getBrowserUserAgent() != null) {
				line("Browser: " + entry.getBrowserUserAgent());
			}
			eidLines("eID (access)", entry.getAccEidGivenName(), entry.getAccEidFamilyName(), entry.getAccEidAcadTitle(),
					entry.getAccEidDateBirth(), entry.getAccEidPlaceBirth());
			eidLines("eID (signature)", entry.getSigEidGivenName(), entry.getSigEidFamilyName(), entry.getSigEidAcadTitle(),
					entry.getSigEidDateBirth(), entry.getSigEidPlaceBirth());
		}
		if (entry.getPortfolioErrorMsg() != null) {
			line("Message: " + entry.getPortfolioErrorMsg());
		}
		// Adds half a line (7) between entries.
		y += LINE / 2;
	}

	/**
	 * Collects the parts that are present and allowed into one comma-separated line, for example
	 * "G F, born D, in P". When no part is left, nothing is written, so entries without eID data
	 * add no line.
	 */
	private void eidLines(String label, String givenName, String familyName, String title, String dateOfBirth, String placeOfBirth) {
		List<String> parts = new ArrayList<>();
		String name = join(givenName, familyName);
		if (!name.isEmpty()) {
			parts.add(name);
		}
		if (Boolean.TRUE.equals(protConf.getAddAcademicTitle()) && title != null) {
			parts.add(title);
		}
		if (Boolean.TRUE.equals(protConf.getAddDateOfBirth()) && dateOfBirth != null) {
			parts.add("born " + dateOfBirth);
		}
		if (Boolean.TRUE.equals(protConf.getAddPlaceOfBirth()) && placeOfBirth != null) {
			parts.add("in " + placeOfBirth);
		}
		if (!parts.isEmpty()) {
			line(label + ": " + String.join(", ", parts));
		}
	}

	// ---------------------------------------------------------------- layout

	private void startDocument() {
		builder = new PdfDocumentBuilder();
		page = builder.addPage();
		y = TOP;
	}

	private void heading(String text) {
		write(text, Fonts.StandardFont.HelveticaBold, 16);
		// Adds a further LINE after the advance in write, so a heading takes 20 + 14 = 34 in
		// total.
		y += LINE;
	}

	private void bold(String text) {
		write(text, Fonts.StandardFont.HelveticaBold, 10);
	}

	private void line(String text) {
		write(text, Fonts.StandardFont.Helvetica, 10);
	}

	/**
	 * Writes the text from the current line on, wrapping long text and starting a new page at the
	 * bottom.
	 */
	private void write(String text, Fonts.StandardFont font, int size) {
		// The do-while writes even an empty text as one line. A 200-character text splits into 95,
		// 95 and 10 characters on three lines. The page check runs before each piece, so a piece
		// is still placed at y = 800 and only the next one moves to a new page.
		String rest = text == null ? "" : text;
		do {
			String part = rest.length() > MAX_CHARS ? rest.substring(0, MAX_CHARS) : rest;
			rest = rest.substring(part.length());
			if (y > BOTTOM) {
				page = builder.addPage();
				y = TOP;
			}
			TextElement element = new TextElement();
			element.setText(part).setFontSize(size).setFont(font);
			element.setX(LEFT).setY(y);
			page.addElement(element);
			// Font size 10 advances by max(14, 14) = 14, and size 16 advances by 20.
			y += Math.max(LINE, size + 4);
		} while (!rest.isEmpty());
	}

	private HttpResponse finish(String fileName) throws ErrorCodeException {
		try {
			// Any build or encoding failure is wrapped in an ErrorCodeException that names the
			// portfolio.
			PdfDocument2 pdf = builder.build();
			return new HttpResponse(pdf.getBytes(), "application/pdf", fileName);
		} catch (ParseException | PdfException | IOException e) {
			throw new ErrorCodeException("Cannot create the protocol of portfolio " + portfolio.getId() + ": " + e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- values

	private static String text(Object value) {
		// Missing values are printed as "-" rather than "null".
		return value == null ? "-" : String.valueOf(value);
	}

	private static String date(Date date) {
		return date == null ? "-" : DateUtils.formatIsoDate(date);
	}

	/**
	 * A space is added only when both parts are present. When both are null the result is "",
	 * which callers test with isEmpty.
	 */
	private static String join(String first, String last) {
		StringBuilder sb = new StringBuilder();
		if (first != null) {
			sb.append(first);
		}
		if (last != null) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(last);
		}
		return sb.toString();
	}

	/**
	 * Replaces all but the last given number of characters by '*'; without a number the value stays
	 * as it is.
	 */
	private static String mask(String value, Integer visible) {
		// A null or negative count, or a value no longer than the count, returns the value
		// unchanged. Callers pass only non-null values.
		if (visible == null || visible.intValue() < 0 || value.length() <= visible.intValue()) {
			return value;
		}
		// For "abcdef" with 2 visible, 4 characters are hidden, giving "****ef".
		int hidden = value.length() - visible.intValue();
		return "*".repeat(hidden) + value.substring(hidden);
	}
}
