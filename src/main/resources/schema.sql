CREATE TABLE IF NOT EXISTS remote_office (id BIGINT PRIMARY KEY, name VARCHAR, customer_id BIGINT);
CREATE TABLE IF NOT EXISTS resource (id BIGINT PRIMARY KEY, name VARCHAR, customer_id BIGINT);
CREATE TABLE IF NOT EXISTS repository (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR, type INT,
    path VARCHAR, remote_office_id BIGINT, customer_id BIGINT, is_current BOOLEAN DEFAULT FALSE, scan_status VARCHAR);
CREATE TABLE IF NOT EXISTS driver (id BIGINT AUTO_INCREMENT PRIMARY KEY, repository_id BIGINT REFERENCES repository (id) ON DELETE CASCADE,
    name VARCHAR, path VARCHAR, manufacturer VARCHAR, model VARCHAR, is_blocked BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS validation_result (repository_id BIGINT REFERENCES repository (id) ON DELETE CASCADE,
    resource_id BIGINT, status VARCHAR, PRIMARY KEY (repository_id, resource_id));
CREATE TABLE IF NOT EXISTS hidden_message_user (user_name VARCHAR PRIMARY KEY);
CREATE TABLE IF NOT EXISTS driver_migration (id BIGINT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR, target_repository_id BIGINT,
    status VARCHAR, driver_count INT);
