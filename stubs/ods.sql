-- Stand-in for the server's own embedded database, which can't be had here: the schema and
-- the two tables the repair tool reads and writes, with a few sample organizations.
-- ROOT <- SALES <- SALES-EU <- SALES-EU-DE is a chain four deep; OTHER stands alone.
-- Some ancestor rows are already there, the rest are missing for the tool to insert.
CREATE SCHEMA IF NOT EXISTS insight_brain_ods;
SET SCHEMA insight_brain_ods;

CREATE TABLE organization (
    organization_id VARCHAR(32) PRIMARY KEY,
    parent_organization_id VARCHAR(32),
    name VARCHAR(255) NOT NULL
);

CREATE TABLE organization_ancestor (
    organization_ancestor_id VARCHAR(32) PRIMARY KEY,
    organization_id VARCHAR(32) NOT NULL,
    ancestor_id VARCHAR(32) NOT NULL,
    ancestor_distance INT NOT NULL
);

INSERT INTO organization (organization_id, parent_organization_id, name) VALUES
    ('ROOT', NULL, 'Root Organization'),
    ('SALES', 'ROOT', 'Sales'),
    ('SALES-EU', 'SALES', 'Sales Europe'),
    ('SALES-EU-DE', 'SALES-EU', 'Sales Germany'),
    ('OTHER', NULL, 'Other Organization');

INSERT INTO organization_ancestor (organization_ancestor_id, organization_id, ancestor_id, ancestor_distance) VALUES
    ('existing-root-0', 'ROOT', 'ROOT', 0),
    ('existing-sales-0', 'SALES', 'SALES', 0),
    ('existing-sales-1', 'SALES', 'ROOT', 1),
    ('existing-eu-1', 'SALES-EU', 'SALES', 1);
