/*
 * Holds the five values a directory gives for a group member, stored as passed in. Each getter
 * wraps its field in an Optional that is empty when StringUtils.isNullOrEmpty holds for it, so
 * missing and empty values read the same.
 */
package seltato;

import java.io.Serializable;
import java.util.Optional;

/**
 * A member of a directory group: a user with his login name and the name parts the directory
 * knows. Each part may be missing.
 */
public class DirectoryEntry2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String firstName;
	private final String lastName;
	private final String title;
	private final String email;

	public DirectoryEntry2(String userName, String firstName, String lastName, String title, String email) {
		this.userName = userName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.title = title;
		this.email = email;
	}

	/**
	 * The same rule applies to all five getters: an empty string gives Optional.empty(), just as
	 * null does.
	 */
	public Optional<String> getUserName() {
		return Optional.ofNullable(StringUtils.isNullOrEmpty(userName) ? null : userName);
	}

	public Optional<String> getFirstName() {
		return Optional.ofNullable(StringUtils.isNullOrEmpty(firstName) ? null : firstName);
	}

	public Optional<String> getLastName() {
		return Optional.ofNullable(StringUtils.isNullOrEmpty(lastName) ? null : lastName);
	}

	public Optional<String> getTitle() {
		return Optional.ofNullable(StringUtils.isNullOrEmpty(title) ? null : title);
	}

	public Optional<String> getEmail() {
		return Optional.ofNullable(StringUtils.isNullOrEmpty(email) ? null : email);
	}

	@Override
	public String toString() {
		// Uses the raw field, so a missing user name prints as "null".
		return "DirectoryEntry[" + userName + "]";
	}
}
