package net.jalvovia;

import java.net.Socket;

import net.jalvovia.exchange.Exchange;
import app.ui.adapters.SocketCloser;

/**
 * Watchdog that cancels a call when its timeout fires. It cancels the exchange in flight and
 * closes the socket.
 */
public final class ConnectionCanceler extends stream.AsyncTimeout {
    public final Call call;

    public ConnectionCanceler(Call call) {
        this.call = call;
    }

    @Override
    public final void timedOut() {
        Call call = this.call;
        // Only the first firing acts. A call that is already canceled is left untouched.
        if (call.canceled) {
            return;
        }
        call.canceled = true;
        ExchangeHolder exchangeHolder = call.exchangeHolder;
        if (exchangeHolder != null) {
            ((Exchange) exchangeHolder.exchange).cancel();
        }
        // Closing the socket unblocks any thread blocked reading from or writing to it.
        Connection connection = call.connection;
        if (connection != null) {
            Socket socket = connection.socket;
            if (socket != null) {
                SocketCloser.closeQuietly(socket);
            }
        }
    }
}
