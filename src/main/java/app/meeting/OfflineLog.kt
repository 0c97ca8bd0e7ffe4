package app.meeting

/**
 * One "node viewed" log kept while offline, as stored by OfflineLogsManager: its row id, the node
 * and the time it was viewed (epoch milliseconds as text).
 */
class OfflineLog(val localDatabaseId: String, val nodeId: String, val timeStamp: String)
