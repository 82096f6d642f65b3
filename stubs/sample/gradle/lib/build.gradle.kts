plugins {
    kotlin("jvm")
}

dependencies {
    implementation("org.example.vuln:managed-lib:2.1.0")
    api(group = "org.example.safe", name = "safe-lib", version = "3.0.0")
}
