package com.tt.ug.luckycat.game

/**
 * The Alipay SDK's answer to an auth: its status (9000 is success), message, and the auth code
 * and user id of a granted auth.
 */
data class AlipayAuthBean(
    val resultStatus: String,
    val memo: String,
    val authCode: String,
    val userId: String
) {
    companion object {
        /**
         * Reads the SDK's result map; its "result" entry is a query string such as
         * "success=true&result_code=200&auth_code=X&user_id=Y".
         */
        fun from(result: Map<String, String>?): AlipayAuthBean {
            val fields = result?.get("result").orEmpty().split('&').mapNotNull { pair ->
                val index = pair.indexOf('=')
                if (index <= 0) null else pair.substring(0, index) to pair.substring(index + 1).trim('"')
            }.toMap()
            return AlipayAuthBean(
                result?.get("resultStatus").orEmpty(),
                result?.get("memo").orEmpty(),
                fields["auth_code"].orEmpty(),
                fields["user_id"].orEmpty()
            )
        }
    }
}
