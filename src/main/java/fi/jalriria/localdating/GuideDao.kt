package fi.jalriria.localdating

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.ui.Item
import app.ui.Liker
import app.ui.Match
import app.ui.Message
import app.ui.Offer
import app.ui.UnseenCounts

/**
 * The app's one DAO (MainApplication.guideDao): offers, matches, messages, likers and items.
 * Every method but those returning LiveData blocks, so they run on workers or runInBackground.
 */
@Dao
interface GuideDao {

    @Query("SELECT * FROM offer WHERE id = :offerId")
    fun getOffer(offerId: String): Offer?

    /**
     * The newest offer of the given fetch type; by default the newest IN_ORDER one, whose id is
     * the "after" cursor of the next offers fetch.
     */
    @Query("SELECT * FROM offer WHERE fetchType = :fetchType ORDER BY createdAt DESC LIMIT 1")
    fun getOfferItem(fetchType: Int = ExecutionOrder.IN_ORDER.ordinal): Offer?

    /**
     * All offers, oldest first (the seeded guide offers date from the epoch, so they lead).
     */
    @Query("SELECT * FROM offer ORDER BY createdAt ASC")
    fun getOffers(): List<Offer>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(offer: Offer)

    /**
     * Stores fetched offers, replacing stored ones with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateOffers(offers: List<Offer>)

    @Update
    fun updateOffer(offer: Offer)

    @Delete
    fun delete(offer: Offer)

    /**
     * The newest match of the given fetch type; by default the newest IN_ORDER one, whose id is
     * the "after" cursor of the next matches fetch.
     */
    @Query("SELECT * FROM `match` WHERE match_fetch_type = :fetchType ORDER BY match_created_at DESC LIMIT 1")
    fun getMatch(fetchType: Int = ExecutionOrder.IN_ORDER.ordinal): Match?

    @Query("SELECT * FROM `match` WHERE match_id = :matchId")
    fun findMatch(matchId: String): Match?

    /**
     * All matches, newest first.
     */
    @Query("SELECT * FROM `match` ORDER BY match_created_at DESC")
    fun getMatches(): LiveData<List<Match>>

    /**
     * The matches with the given status; by default the NOT_SEEN ones, whose match screen is
     * still to be shown.
     */
    @Query("SELECT * FROM `match` WHERE match_status = :status ORDER BY match_created_at ASC")
    fun getNewMatches(status: Int = MessageReadState.NOT_SEEN.ordinal): LiveData<List<Match>>

    /**
     * Row ids of the stored matches, -1 for those already stored (they are left unchanged).
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMatches(matches: List<Match>): List<Long>

    /**
     * Stores the matches not stored yet and calls [onStored] for each of those.
     */
    fun updateMatches(matches: List<Match>, onStored: (Match) -> Unit) =
        forEachStored(matches, insertMatches(matches), onStored)

    @Update
    fun updateMatch(match: Match)

    /**
     * Returns the message's row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(message: Message): Long

    @Query("SELECT * FROM message WHERE message_id = :messageId")
    fun findMessage(messageId: Long): Message?

    @Delete
    fun deleteMessage(message: Message)

    /**
     * The newest message of the given fetch type; by default the newest IN_ORDER one, whose id is
     * the "after" cursor of the next messages fetch.
     */
    @Query("SELECT * FROM message WHERE message_fetch_type = :fetchType ORDER BY message_date DESC LIMIT 1")
    fun getMessage(fetchType: Int = ExecutionOrder.IN_ORDER.ordinal): Message?

    /**
     * The conversation with one match, oldest first.
     */
    @Query("SELECT * FROM message WHERE message_match_id = :matchId ORDER BY message_date ASC")
    fun getMessages(matchId: String): LiveData<List<Message>>

    /**
     * Marks the match's received messages read: [notSeen] ones become [seen].
     */
    @Query("UPDATE message SET message_delivery_state = :seen WHERE message_match_id = :matchId AND message_delivery_state = :notSeen")
    fun markMessagesSeen(
        matchId: String,
        notSeen: Int = MessageDeliveryState.NOT_SEEN.ordinal,
        seen: Int = MessageDeliveryState.SEEN.ordinal
    )

    /**
     * Row ids of the stored messages, -1 for those already stored (they are left unchanged).
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertMessages(messages: List<Message>): List<Long>

    /**
     * Stores the messages not stored yet and calls [onStored] for each of those.
     */
    fun updateMessages(messages: List<Message>, onStored: (Message) -> Unit) =
        forEachStored(messages, insertMessages(messages), onStored)

    /**
     * Counts for the toolbar badge: matches whose conversation was never [opened], and
     * conversations holding received messages still [notSeen].
     */
    @Query(
        "SELECT (SELECT COUNT(*) FROM `match` WHERE match_status != :opened) AS matchCount, " +
            "(SELECT COUNT(DISTINCT message_match_id) FROM message WHERE message_delivery_state = :notSeen) AS chatCount"
    )
    fun getUnseenCounts(
        opened: Int = MessageReadState.OPENED.ordinal,
        notSeen: Int = MessageDeliveryState.NOT_SEEN.ordinal
    ): LiveData<UnseenCounts>

    @Query("DELETE FROM liker")
    fun deleteLikers()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLikers(likers: List<Liker>)

    /**
     * Replaces the stored likers with the fetched list, which holds every liker.
     */
    @Transaction
    fun storeLikers(likers: List<Liker>) {
        deleteLikers()
        insertLikers(likers)
    }

    @Query("SELECT * FROM liker WHERE liker_id = :likerId")
    fun findLiker(likerId: String): Liker?

    /**
     * The likers with the given answer, newest first; by default the unanswered ones.
     */
    @Query("SELECT * FROM liker WHERE liker_answer = :answer ORDER BY liker_timestamp DESC")
    fun getLikers(answer: Int = SwipeChoice.NONE.ordinal): LiveData<List<Liker>>

    @Update
    fun updateLiker(liker: Liker)

    @Delete
    fun deleteLiker(liker: Liker)

    /**
     * Stores item counts, replacing the stored ones with the same item id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveItems(items: List<Item>)

    @Query("SELECT * FROM item WHERE id = :itemId")
    fun findItem(itemId: Int): Item?

    @Query("SELECT * FROM item")
    fun getItems(): LiveData<List<Item>>
}

/** Calls [onStored] for each of [items] whose insert gave a row id, not -1 (already stored). */
private fun <T> forEachStored(items: List<T>, rowIds: List<Long>, onStored: (T) -> Unit) {
    rowIds.forEachIndexed { index, rowId ->
        if (rowId != -1L) {
            onStored(items[index])
        }
    }
}
