package fi.jalriria.localdating

/**
 * How a stored row was fetched. IN_ORDER rows came from the server's ordered listing (offers,
 * matches, messages) and the newest of them is sent as the "after" cursor of the next fetch;
 * OUT_OF_ORDER rows came some other way (seeded guide offers, the answer to an action or a sent
 * message) and are never used as the cursor. The ordinal is stored.
 */
enum class ExecutionOrder {
    IN_ORDER,
    OUT_OF_ORDER
}
