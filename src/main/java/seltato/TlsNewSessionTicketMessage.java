package seltato;

// Helper class for the TLS NewSessionTicket message (TLS 1.2 and 1.3).
class TlsNewSessionTicketMessage extends TlsHandshakeMessage {

    private final long lifetimeSeconds;
    private final byte[] ticket;

    /**
     * body: the lifetime, then the ticket; in TLS 1.3 the age offset and the nonce come between
     * them and the extensions follow.
     */
    public TlsNewSessionTicketMessage(byte[] body) throws TlsAlertException {
        // 6 = 4 lifetime bytes + 2 bytes that, in the TLS 1.2 layout, are the ticket length.
        if (body == null || body.length < 6) {
            throw new TlsAlertException("EOF when reading the TLS session ticket.");
        }
        // The first byte is shifted as a long, so 0xFF there gives 4278190080 and not a negative
        // int.
        lifetimeSeconds = ((body[0] & 255L) << 24) | ((body[1] & 255) << 16) | ((body[2] & 255) << 8) | (body[3] & 255);
        int ticketLength = ((body[4] & 255) << 8) | (body[5] & 255);
        int[] position = { 4 };
        // In TLS 1.2 the body is exactly the lifetime, the length and the ticket: a 100-byte
        // ticket gives 106 bytes. Any other size is read as TLS 1.3.
        if (6 + ticketLength != body.length) {
            // TLS 1.3: age offset and nonce before the ticket, extensions after it
            position[0] = 8;
            readVector(body, position, 1, "session ticket nonce");
        }
        ticket = readVector(body, position, 2, "session ticket");
        if (position[0] < body.length) {
            readVector(body, position, 2, "session ticket extensions");
        }
    }
}
