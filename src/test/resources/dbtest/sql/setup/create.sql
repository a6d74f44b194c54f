CREATE TABLE notes (id INTEGER PRIMARY KEY, -- the note's own id; a comment
    text TEXT);
