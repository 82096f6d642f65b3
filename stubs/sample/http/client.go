package main

// mirror http://comment.invalid/go
const baseURL = "http://go.invalid/api"
const localURL = `http://localhost:8000`
const secureURL = "https://secure.invalid/go"
