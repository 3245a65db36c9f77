// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.snmp2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Sends PDUs through its SnmpAPI; a PDU without its own timeout/retries uses the session's. */
public class SnmpSession {
    private final SnmpAPI api;
    private final List<SnmpClient> clients = new CopyOnWriteArrayList<>();
    private int timeout = 5000;
    private int retries = 0;

    public SnmpSession(SnmpAPI api) {
        this.api = api;
    }

    public SnmpAPI getSnmpAPI() {
        return api;
    }

    public void open() throws SnmpException {
        api.start();
    }

    public void setName(String name) {
    }

    /** Callbacks always run on a thread of the SnmpAPI, never on the receiving thread. */
    public void setCallbackthread(boolean callbackThread) {
    }

    public void setReceiveBufferSize(int size) {
        api.setReceiveBufferSize(size);
    }

    /** Default timeout in milliseconds. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void addSnmpClient(SnmpClient client) {
        clients.add(client);
    }

    public void removeSnmpClient(SnmpClient client) {
        clients.remove(client);
    }

    /**
     * Sends asynchronously; the response, or null after the timeout and retries, goes to the clients'
     * callback (until one returns true) once the request is no longer pending.
     */
    public void send(SnmpPDU pdu) throws SnmpException {
        if (pdu.reqid == 0) {
            pdu.reqid = api.genReqID();
        }
        int id = pdu.reqid;
        send(pdu, (response, error) -> {
            for (SnmpClient client : clients) {
                try {
                    if (client.callback(this, response, id)) {
                        break;
                    }
                } catch (RuntimeException e) {
                    Logger.getLogger("rcout").log(Level.SEVERE, "SnmpSession: callback failed", e);
                }
            }
        });
    }

    /** Sends asynchronously and hands the response (or null and the error text) to done. */
    public void send(SnmpPDU pdu, BiConsumer<SnmpPDU, String> done) throws SnmpException {
        api.asyncSend(pdu, timeout, retries, done);
    }

    public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
        return api.syncSend(pdu, timeout, retries);
    }
}
