# fallback http://comment.invalid/py
BASE_URL = "http://py.invalid/api"
LOCAL_URL = 'http://localhost:5000'
SECURE_URL = "https://secure.invalid/py"
