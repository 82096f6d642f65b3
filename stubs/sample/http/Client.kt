// old endpoint http://comment.invalid/kt
const val BASE = "http://kt.invalid/api"
const val LOCAL = "http://localhost:8082"
const val SECURE = "https://secure.invalid/kt"
