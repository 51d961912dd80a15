/*
 * Carries the body that RestClient's syncApp posts. Gson, set up in RestClient, writes each field
 * under its own name by reading the field directly, so the fields that have only a setter still
 * reach the JSON. A field left null is dropped, since the builder there does not turn on null
 * output.
 */
package ca.dalviro.android.model;

import java.util.List;

/**
 * The body of a sync request: the changes since the last sync and the account settings.
 */
public class SyncDictionary {
    /**
     * Boxed, so an unset id is left out of the request instead of going as 0.
     */
    private Integer accountApplicationId;
    private List<MarkingSyncPosition> markings;
    private List<EPubSyncPosition> ePubHistoryActivities;
    private String lastSyncTimestamp;
    private AccountSyncModel account;
    private String currentSyncTimestamp;

    public Integer getAccountApplicationId() {
        return accountApplicationId;
    }

    public void setAccountApplicationId(Integer accountApplicationId) {
        this.accountApplicationId = accountApplicationId;
    }

    public void setMarkings(List<MarkingSyncPosition> markings) {
        this.markings = markings;
    }

    public void setEPubHistoryActivities(List<EPubSyncPosition> ePubHistoryActivities) {
        this.ePubHistoryActivities = ePubHistoryActivities;
    }

    public void setLastSyncTimestamp(String lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public AccountSyncModel getAccount() {
        return account;
    }

    public void setAccount(AccountSyncModel account) {
        this.account = account;
    }

    public void setCurrentSyncTimestamp(String currentSyncTimestamp) {
        this.currentSyncTimestamp = currentSyncTimestamp;
    }
}
