/*
 * Declares storage for review requests: inserts, updates, and Flow streams of requests by status,
 * of all requests, and of the pending count. Both request lists put the newest requestedAt first.
 */
package com.obbetra.hisnkids.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.obbetra.hisnkids.kids.model.ChildReviewRequest
import com.obbetra.hisnkids.kids.model.RequestStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface ChildReviewRequestDao {

    @Insert
    suspend fun insert(request: ChildReviewRequest): Long

    @Update
    suspend fun update(request: ChildReviewRequest)

    /**
     * Defaults to pending requests, newest first by requestedAt.
     */
    @Query("SELECT * FROM child_review_requests WHERE status = :status ORDER BY requestedAt DESC")
    fun getRequestsByStatus(status: RequestStatus = RequestStatus.PENDING): Flow<List<ChildReviewRequest>>

    /**
     * Compares status with the literal text 'PENDING', so the count only includes rows whose
     * stored status is exactly that string.
     */
    @Query("SELECT COUNT(*) FROM child_review_requests WHERE status = 'PENDING'")
    fun getPendingCountFlow(): Flow<Int>

    @Query("SELECT * FROM child_review_requests ORDER BY requestedAt DESC")
    fun getAllRequests(): Flow<List<ChildReviewRequest>>
}
