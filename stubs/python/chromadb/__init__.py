# Stand-in for the real chromadb package, used for this project's runs and tests (PyPI is not reachable here).
"""Only what chroma_server.py calls:

    client = PersistentClient(path=folder)
    coll = client.get_or_create_collection(name, metadata={"hnsw:space": "cosine"})
    coll.add(ids=, documents=, metadatas=, embeddings=)
    coll.query(query_embeddings=, n_results=)  -> {"ids": [[..]], "documents": [[..]],
                                                   "metadatas": [[..]], "distances": [[..]], ...}
    coll.delete(ids=), coll.count()
    client.delete_collection(name)

Each collection is kept on disk as <folder>/<name>.json (rewritten atomically after
every change), so it survives a restart. Search is exact (no index): distances are
cosine distances (1 - cosine similarity, the "hnsw:space" the script asks for), results
sorted ascending. Input is checked the way
ChromaDB checks it (collection names, metadata value types, non-empty metadata dicts,
duplicate ids, embedding dimension) so that mistakes show up here too.
"""

import json
import math
import os
import re
import sys

_NAME = re.compile(r"^[a-zA-Z0-9][a-zA-Z0-9._-]{1,61}[a-zA-Z0-9]$")


def _check_name(name):
    if not isinstance(name, str) or not _NAME.match(name) or ".." in name:
        raise ValueError(
            "Expected collection name that (1) contains 3-63 characters, (2) starts and ends "
            "with an alphanumeric character, (3) otherwise contains only alphanumeric "
            "characters, underscores, hyphens or periods, (4) has no two consecutive periods; "
            "got %r" % (name,)
        )


def _check_metadata(metadata):
    if not isinstance(metadata, dict):
        raise ValueError("Expected metadata to be a dict, got %r" % (metadata,))
    if not metadata:
        raise ValueError("Expected metadata to be a non-empty dict, got {}")
    for key, value in metadata.items():
        if not isinstance(key, str):
            raise TypeError("Expected metadata key to be a str, got %r" % (key,))
        if not isinstance(value, (str, int, float, bool)):
            raise ValueError(
                "Expected metadata value to be a str, int, float or bool, got %r which is a %s"
                % (value, type(value))
            )


def _vector(embedding):
    values = getattr(embedding, "tolist", lambda: embedding)()
    return [float(x) for x in values]


def _distance(a, b):
    na = math.sqrt(sum(x * x for x in a))
    nb = math.sqrt(sum(x * x for x in b))
    if na == 0 or nb == 0:
        return 1.0
    return 1.0 - sum(x * y for x, y in zip(a, b)) / (na * nb)


class Collection:
    def __init__(self, client, name, metadata, records=None):
        self._client = client
        self.name = name
        self.metadata = metadata
        self._records = records if records is not None else []  # dicts: id, document, metadata, embedding

    def _dimension(self):
        return len(self._records[0]["embedding"]) if self._records else None

    def count(self):
        return len(self._records)

    def add(self, ids, embeddings=None, metadatas=None, documents=None):
        if isinstance(ids, str):
            ids = [ids]
        ids = list(ids)
        if not ids:
            raise ValueError("Expected IDs to be a non-empty list, got []")
        for i in ids:
            if not isinstance(i, str):
                raise ValueError("Expected ID to be a str, got %r" % (i,))
        if len(set(ids)) != len(ids):
            raise ValueError("Expected IDs to be unique, found duplicates in %r" % (ids,))
        if embeddings is None:
            raise ValueError("This stand-in needs embeddings= (it has no embedding function)")
        vectors = [_vector(e) for e in getattr(embeddings, "tolist", lambda: embeddings)()]
        if documents is None:
            documents = [None] * len(ids)
        if metadatas is None:
            metadatas = [None] * len(ids)
        for label, values in (("embeddings", vectors), ("documents", documents), ("metadatas", metadatas)):
            if len(values) != len(ids):
                raise ValueError("Number of %s (%d) must match number of ids (%d)" % (label, len(values), len(ids)))
        for m in metadatas:
            if m is not None:
                _check_metadata(m)
        for d in documents:
            if d is not None and not isinstance(d, str):
                raise ValueError("Expected document to be a str, got %r" % (d,))
        dim = self._dimension()
        for v in vectors:
            if dim is None:
                dim = len(v)
            if len(v) != dim:
                raise ValueError("Embedding dimension %d does not match collection dimensionality %d" % (len(v), dim))

        existing = {r["id"] for r in self._records}
        for i, v, m, d in zip(ids, vectors, metadatas, documents):
            if i in existing:
                sys.stderr.write("chromadb stand-in: Add of existing embedding ID: %s (ignored)\n" % i)
                continue
            self._records.append({"id": i, "document": d, "metadata": dict(m) if m else None, "embedding": v})
        self._client._save(self)

    def query(self, query_embeddings, n_results=10):
        queries = [_vector(e) for e in getattr(query_embeddings, "tolist", lambda: query_embeddings)()]
        dim = self._dimension()
        out = {"ids": [], "documents": [], "metadatas": [], "distances": [], "embeddings": None}
        for q in queries:
            if dim is not None and len(q) != dim:
                raise ValueError("Embedding dimension %d does not match collection dimensionality %d" % (len(q), dim))
            scored = sorted(
                ((_distance(q, r["embedding"]), n, r) for n, r in enumerate(self._records)),
                key=lambda t: (t[0], t[1]),
            )[:max(0, int(n_results))]
            out["ids"].append([r["id"] for _, _, r in scored])
            out["documents"].append([r["document"] for _, _, r in scored])
            out["metadatas"].append([dict(r["metadata"]) if r["metadata"] else None for _, _, r in scored])
            out["distances"].append([d for d, _, _ in scored])
        return out

    def delete(self, ids=None):
        if ids is None:
            raise ValueError("This stand-in only deletes by ids")
        if isinstance(ids, str):
            ids = [ids]
        gone = set(ids)
        self._records = [r for r in self._records if r["id"] not in gone]
        self._client._save(self)


class PersistentClient:
    def __init__(self, path="./chroma"):
        self.path = os.path.abspath(str(path))
        os.makedirs(self.path, exist_ok=True)
        self._collections = {}

    def _file(self, name):
        return os.path.join(self.path, name + ".json")

    def _save(self, collection):
        data = {"name": collection.name, "metadata": collection.metadata, "records": collection._records}
        target = self._file(collection.name)
        tmp = target + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f)
        os.replace(tmp, target)

    def _load(self, name):
        if name in self._collections:
            return self._collections[name]
        path = self._file(name)
        if not os.path.exists(path):
            return None
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        coll = Collection(self, name, data.get("metadata"), data.get("records", []))
        self._collections[name] = coll
        return coll

    def get_or_create_collection(self, name, metadata=None):
        _check_name(name)
        coll = self._load(name)
        if coll is None:
            coll = Collection(self, name, dict(metadata) if metadata else None)
            self._collections[name] = coll
            self._save(coll)
        return coll

    def delete_collection(self, name):
        _check_name(name)
        if self._load(name) is None:
            raise ValueError("Collection %s does not exist." % name)
        del self._collections[name]
        os.remove(self._file(name))
