package com.talrero.ws.security;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;

/**
 * Exception of type SOAPFault raised by this Module
 */
public class SOAPFaultException extends SecurityException {

    /**
     * Serial version Id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must be non-null when this exception reaches WSSecurityFacility.invoke, which reads its
     * local part.
     */
    protected QName faultCode;

    protected String faultMessage;

    protected String faultActor;

    protected Detail faultDetail;

    /**
     * Constructor
     *
     * @param faultCode the type of error
     * @param faultMessage detailed description of error
     * @param actor from which actor the error originates
     * @param detail application specific error information
     */
    public SOAPFaultException(QName faultCode, String faultMessage, String actor, Detail detail) {

        // The fault values are also passed as message arguments and are fixed here. The setters
        // below change only the fields, never the exception message.
        super(SOAPFaultException.class, "soapFault", faultCode, faultMessage,
                        actor, detail);

        setSOAPFaultInformation(faultCode, faultMessage, actor, detail);
    }

    /**
     * Sets Fault information
     *
     * @param faultCode the type of error
     * @param faultMessage detailed description of error
     * @param actor from which actor the error originates
     * @param detail application specific error information
     */
    public void setSOAPFaultInformation(QName faultCode, String faultMessage, String actor, Detail detail) {

        this.faultCode = faultCode;
        this.faultMessage = faultMessage;
        this.faultActor = actor;
        this.faultDetail = detail;
    }

    /**
     *
     * @return faultCode
     */
    public QName getFaultCode() {
        return faultCode;
    }

    /**
     *
     * @return faultMessage
     */
    public String getFaultMessage() {
        return faultMessage;
    }

    /**
     * Fault actor role information
     *
     * @return the fault actor
     */
    public String getFaultActor() {
        return faultActor;
    }

    /**
     *
     * @return SAAJ Model Detail object
     */
    public Detail getFaultDetail() {
        return faultDetail;
    }

    /**
     * @param faultMessage set intended description
     */
    public void setFaultMessage(String faultMessage) {
        this.faultMessage = faultMessage;
    }
}
