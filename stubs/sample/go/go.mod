module example.invalid/sample

go 1.21

require (
	example.invalid/vulnmod v1.0.0
	example.invalid/safemod v1.3.0
)

require example.invalid/indirect v0.1.0 // indirect
