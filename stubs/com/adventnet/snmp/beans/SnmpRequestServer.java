// Replacement for the AdventNet SNMP API, written for this project over SNMP4J.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Asynchronous requests: results go to the ResultListeners, v3 handshakes to the V3HandShakeResultListeners. */
public class SnmpRequestServer extends SnmpServer {
    private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();
    private final List<V3HandShakeResultListener> v3Listeners = new CopyOnWriteArrayList<>();

    public SnmpRequestServer(SnmpSession session, MibOperations mibs) {
        super(session, mibs);
    }

    /**
     * This stub ignores the flag and prints nothing, unlike the AdventNet bean, which turns on its
     * debug messages when the flag is set.
     */
    public void setDebug(boolean debug) {
    }

    public void addResultListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void addV3HandShakeResultListener(V3HandShakeResultListener listener) {
        v3Listeners.add(listener);
    }

    public void removeV3HandShakeListener(V3HandShakeResultListener listener) {
        v3Listeners.remove(listener);
    }

    /** Runs create_v3_tables() in the background, then tells each V3HandShakeResultListener the outcome. */
    public void async_create_v3_tables() {
        BACKGROUND.execute(() -> {
            int result = create_v3_tables();
            V3HandShakeResultEvent event = new V3HandShakeResultEvent(result == 1 || result == -3);
            for (V3HandShakeResultListener listener : v3Listeners) {
                listener.receiveHandShakeResult(event);
            }
        });
    }

    /**
     * Sends one GET of the OIDs set and returns its request id; the response (or null and the error)
     * later reaches every ResultListener as a ResultEvent with that id.
     */
    public int sendGetRequest() {
        SnmpPDU pdu = newPdu(GET, oids);
        int id = pdu.getReqid();
        try {
            session.send(pdu, (response, error) -> deliver(new ResultEvent(id, response, error)));
        } catch (SnmpException e) {
            BACKGROUND.execute(() -> deliver(new ResultEvent(id, null, e.getMessage())));
        }
        return id;
    }

    private void deliver(ResultEvent event) {
        for (ResultListener listener : listeners) {
            try {
                listener.setResult(event);
            } catch (RuntimeException e) {
                Logger.getLogger("rcout").log(Level.SEVERE, "SnmpRequestServer: result listener failed", e);
            }
        }
    }
}
