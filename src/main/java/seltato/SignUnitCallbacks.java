/*
 * Callbacks addressed by card index: per-card token and event listeners, PIN setting, card release
 * and marking a card as failed.
 */
package seltato;

public interface SignUnitCallbacks {
    public abstract TokenListener getCardInfo(int cardIndex);
    public abstract SignUnitEventListener getListener(int cardIndex);
    public abstract void setPin(int cardIndex, String pin);
    public abstract void releaseCard(int cardIndex);
    public abstract void markFailed(int cardIndex);
}
