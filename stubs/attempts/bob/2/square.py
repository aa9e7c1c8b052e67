import sys

for line in sys.stdin:
    n = int(line)
    print(n * 2)
