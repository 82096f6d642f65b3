public class Client {
    // old endpoint http://comment.invalid/java
    static final String BASE = "http://java.invalid/api";
    static final String LOCAL = "http://localhost:8081";
    static final String SECURE = "https://secure.invalid/java";
    static final int TIMEOUT = 2000;
}
