#!/usr/bin/env bash
# Creates the databases "assays" and "samples" (and "assays_test", "samples_test" for the tests)
# and the user the application connects with.
# Safe to run again. Runs as the MariaDB root user (MARIADB_ROOT_USER, default root, empty password).
set -euo pipefail
ROOT_USER=${MARIADB_ROOT_USER:-root}
mariadb -u "$ROOT_USER" <<'SQL'
CREATE DATABASE IF NOT EXISTS assays CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS samples CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS assays_test CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS samples_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'assays'@'localhost' IDENTIFIED BY 'assays-pw';
CREATE USER IF NOT EXISTS 'assays'@'127.0.0.1' IDENTIFIED BY 'assays-pw';
GRANT ALL PRIVILEGES ON assays.* TO 'assays'@'localhost';
GRANT ALL PRIVILEGES ON samples.* TO 'assays'@'localhost';
GRANT ALL PRIVILEGES ON assays_test.* TO 'assays'@'localhost';
GRANT ALL PRIVILEGES ON samples_test.* TO 'assays'@'localhost';
GRANT ALL PRIVILEGES ON assays.* TO 'assays'@'127.0.0.1';
GRANT ALL PRIVILEGES ON samples.* TO 'assays'@'127.0.0.1';
GRANT ALL PRIVILEGES ON assays_test.* TO 'assays'@'127.0.0.1';
GRANT ALL PRIVILEGES ON samples_test.* TO 'assays'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "databases assays, samples, assays_test and samples_test ready (user assays)"
