/* Stand-in for the Linphone SDK's Call, which no registry serves: one call and its state; no media flows. */
package org.linphone.core;

public class Call {
    public enum State {
        IncomingReceived, OutgoingProgress, Connected, End, Released
    }

    private final Core core;
    private final Address remoteAddress;
    private CallParams params;
    State state;

    Call(Core core, Address remoteAddress, CallParams params) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.params = params;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        return state;
    }

    public CallParams getCurrentParams() {
        return params;
    }

    /**
     * The camera of this stand-in is never paused.
     */
    public boolean isCameraEnabled() {
        return true;
    }

    /**
     * Null keeps the current parameters.
     */
    public int update(CallParams params) {
        if (params != null) {
            this.params = params;
        }
        return 0;
    }

    public int acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived) {
            return -1;
        }
        this.params = params;
        core.setCallState(this, State.Connected);
        return 0;
    }

    /**
     * Ends the call (End, then Released); it leaves the core's call list at once.
     */
    public int terminate() {
        if (state == State.End || state == State.Released) {
            return -1;
        }
        core.setCallState(this, State.End);
        core.setCallState(this, State.Released);
        return 0;
    }
}
