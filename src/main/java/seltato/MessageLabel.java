/*
 * Builds a reference from a message's forwarded-from id and decodes the quoted bytes as UTF-8
 * text.
 */
package seltato;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.portal.bo.Message;

/**
 * Reference from a portal message to another message, with its quoted text.
 */
public class MessageLabel extends TransferObject {
	private static final long serialVersionUID = -3315159385023228043L;

	private Long id;
	private String text;

	/**
	 * Returns null when the message carries no forwarded-from id, and MessageRecord.fromMessage
	 * stores that null as is. Text stays null when there is no quote.
	 */
	@Nullable
	public static MessageLabel fromMessage(@NotNull Message msg) {
		if (msg.getFwdFromToMsgId() == null) {
			return null;
		}
		MessageLabel dto = new MessageLabel();
		dto.id = msg.getFwdFromToMsgId();
		if (msg.getQuote() != null) {
			dto.text = new String(msg.getQuote(), StandardCharsets.UTF_8);
		}
		return dto;
	}

	public Long getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
