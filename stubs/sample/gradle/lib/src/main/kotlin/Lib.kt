class Lib
