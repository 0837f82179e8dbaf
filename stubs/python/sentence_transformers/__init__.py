# Stand-in for the real sentence-transformers package, used for this project's runs and tests (PyPI is not reachable here).
"""Only what chroma_server.py calls: SentenceTransformer(name).encode(texts).

The embedding is computed from the text itself, with no model download: a hashed
bag of words (lowercased word tokens minus common English stop words, each hashed
with a stable hash into one of DIMENSION buckets with a +1/-1 sign, weighted
1 + log(count)), L2-normalised.
Texts sharing words get a higher cosine similarity; an empty text gives a zero vector.
"""

import hashlib
import math
import re

DIMENSION = 384
_WORD = re.compile(r"\w+", re.UNICODE)
_STOP_WORDS = frozenset(
    "a an and are as at be but by can do does for from has have how i if in is it its me my "
    "no not of on or so that the their there this to was we what when where which who why "
    "will with you your".split()
)


class _Embeddings(list):
    """A list of vectors that also answers tolist(), as the real numpy result does."""

    def tolist(self):
        return [list(v) if isinstance(v, list) else v for v in self]


def _bucket(token):
    digest = hashlib.blake2b(token.encode("utf-8"), digest_size=8).digest()
    value = int.from_bytes(digest, "big")
    return value % DIMENSION, (1.0 if (value >> 63) & 1 else -1.0)


def _embed(text):
    counts = {}
    for token in _WORD.findall(str(text).lower()):
        if token in _STOP_WORDS:
            continue
        counts[token] = counts.get(token, 0) + 1
    vector = [0.0] * DIMENSION
    for token, count in counts.items():
        index, sign = _bucket(token)
        vector[index] += sign * (1.0 + math.log(count))
    norm = math.sqrt(sum(x * x for x in vector))
    if norm > 0:
        vector = [x / norm for x in vector]
    return vector


class SentenceTransformer:
    def __init__(self, model_name_or_path=None):
        self.model_name = model_name_or_path

    def encode(self, sentences):
        if isinstance(sentences, str):
            return _Embeddings(_embed(sentences))
        return _Embeddings(_embed(s) for s in sentences)
