/*
 * Three address book kinds: ADDRESSBOOK, TENANT and CONTINGENT, declared without fields.
 */
package seltato;

public enum AddressBookType {
  ADDRESSBOOK, TENANT, CONTINGENT;
}
