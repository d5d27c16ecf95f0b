package seltato;
public class LdapClient {
}
