package seltato;

import java.text.ParseException;

/**
 * The request (code 5000) of an app that acts as a service to start an authentication session
 * for a SecSign ID: the SecSign ID and the name and address of the service.
 */
public class ServiceInfoResponse extends VersionedMessage {

    /** The SecSign ID. */
    private String secSignId;
    /** The name of the service. */
    private String serviceName;
    /** The address of the service. */
    private String serviceAddress;

    public ServiceInfoResponse(int messageCode, int version) {
        super(messageCode, version);
    }


    @Override
    public int parseParams(Asn1Sequence seq) throws ParseException {
        // The base message's fields come first; index points to the first element after them.
        int index = super.parseParams(seq);
        AsnObject e;
        // The order secSignId, serviceName, serviceAddress must stay the same as in encodeParams.
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            // The offset is always 0; only the message names the field that failed.
            throw new ParseException("Parameter 'secSignId' is not of type AsnUtf8String", 0);
        }
        this.secSignId = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'serviceName' is not of type AsnUtf8String", 0);
        }
        this.serviceName = e.toString();
        e = seq.getElement(index++);
        if (!(e instanceof AsnUtf8String)) {
            throw new ParseException("Parameter 'serviceAddress' is not of type AsnUtf8String", 0);
        }
        this.serviceAddress = e.toString();
        // Returned so that a subclass can read further elements after these three.
        return index;
    }

    @Override
    public void encodeParams(Asn1Sequence seq) throws ParseException {
        super.encodeParams(seq);
        // Null is sent as an empty string, so after parsing the receiver cannot tell null from
        // empty.
        seq.addElement(new AsnUtf8String(this.secSignId == null ? "" : this.secSignId));
        seq.addElement(new AsnUtf8String(this.serviceName == null ? "" : this.serviceName));
        seq.addElement(new AsnUtf8String(this.serviceAddress == null ? "" : this.serviceAddress));
    }

    public String getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }
}
