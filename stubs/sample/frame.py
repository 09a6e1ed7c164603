# Frames a JSON message as a browser sends it to a native messaging host: 4-byte little-endian
# length, then the UTF-8 text. Usage: python3 stubs/sample/frame.py message.json | java -jar target/sign.jar
import json, struct, sys
text = json.dumps(json.load(open(sys.argv[1]))).encode("utf-8")
sys.stdout.buffer.write(struct.pack("<I", len(text)) + text)
