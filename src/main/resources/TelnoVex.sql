CREATE TABLE accounts (id TEXT PRIMARY KEY, bank_id TEXT, bank_name TEXT, account_number TEXT, current_balance REAL, currency TEXT, last_updated TEXT, source TEXT, sub_id INTEGER);
CREATE TABLE transactions (id TEXT PRIMARY KEY, account_id TEXT, bank_id TEXT, bank_name TEXT, type TEXT, amount REAL, balance_after REAL, date TEXT, raw_sms TEXT, hash TEXT, currency TEXT, sender TEXT);
CREATE TABLE user_settings (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE transaction_notes (hash TEXT PRIMARY KEY, reason TEXT, updated_at TEXT);
