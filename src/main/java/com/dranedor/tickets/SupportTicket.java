/*
 * Describes a support request to be created: one SupportType from a fixed set plus a map of named
 * string parameters, tagged as a Ticket of type SUPPORT.
 */
package com.dranedor.tickets;

import java.util.Map;

public class SupportTicket extends Ticket {
    private static final long serialVersionUID = 1L;

    public enum SupportType {
        CATCH_ALL("SUP"),
        GENERAL("GEN"),
        SALES("BIZ"),
        REGISTRATION("REG"), BILLING("BIL"), CREATIVE("CRE"), PUBLICATIONS(
                        "PUB"), FEEDBACK("FED"), TECHNICAL_SUPPORT("TEC"),

        ;

        /**
         * Three-letter space code; JtracProcessor writes it into the request XML and builds
         * property keys from it, e.g. FEEDBACK gives FED and keys like jtrac.FED.summary.
         */
        private final String space;

        private SupportType(String space) {
            this.space = space;
        }

        public String getSpace() {
            return this.space;
        }
    }

    private SupportType supportType; // e.g. REGISTRATION
    private Map<String, String> params;

    public SupportTicket(SupportType supportType, Map<String, String> params) {
        super(Ticket.Type.SUPPORT);
        this.supportType = supportType;
        this.params = params;
    }

    public SupportType getSupportType() {
        return supportType;
    }

    public Map<String, String> getParams() {
        return params;
    }

}
