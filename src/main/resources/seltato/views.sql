-- The views of the database, which the creation of the tables makes after the tables (statements
-- end with a semicolon at the end of a line).
-- OrgProcessAccess: the process accesses of the user groups with the organisation and the name
-- of the group.
DROP TABLE IF EXISTS OrgProcessAccess;
CREATE OR REPLACE VIEW OrgProcessAccess AS SELECT p.processAccessId AS orgProcessAccessId, p.dataProcessID, p.userGroupID,
    p.includeChildren, g.orgId, g.name FROM ProcessAccess p JOIN UserGroup g ON g.userGroupId = p.userGroupID;
-- SoftSignUnitIdProf: the soft sign units with their owner, the subject of their certificate and
-- the period it is valid; its id is the unit's.
DROP TABLE IF EXISTS SoftSignUnitIdProf;
CREATE OR REPLACE VIEW SoftSignUnitIdProf AS SELECT s.softSignUnitId AS softSignUnitIdProfId, s.activationDate, s.active,
    s.orgId, s.ownerId, s.procedureName, s.subjectName AS subject, s.userIdId, s.validTo AS validNotAfter,
    s.validFrom AS validNotBefore FROM SoftSignUnit s;
