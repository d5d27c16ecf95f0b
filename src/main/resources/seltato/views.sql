-- The views and fixed rows of the database, which the creation of the tables makes after the
-- tables (statements end with a semicolon at the end of a line).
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
    s.validFrom AS validNotBefore, s.validTo AS certValidNotAfter, s.validFrom AS certValidNotBefore,
    s.subjectName AS holder, s.certProfileId FROM SoftSignUnit s;
-- SmartcardIdProf: the smartcards with the name and e-mail address of their user's profile; its
-- id is the card's (the cards keep no dates of their own).
DROP TABLE IF EXISTS SmartcardIdProf;
CREATE OR REPLACE VIEW SmartcardIdProf AS SELECT s.smartcardId AS smartcardIdProfId, s.smartcardId, NULL AS createdAt,
    p.emailAddress, p.firstName, p.lastName, s.manufacturer, NULL AS modifiedAt, s.orgId, s.model AS productName,
    s.securityOfficerPin, s.securityOfficerPinEncrypted, s.serialNumber AS scSerialNumber, s.serialNumber, s.smartcardProfileId,
    s.status, s.userIdId FROM Smartcard s LEFT JOIN IdProfile p ON p.userIdId = s.userIdId;
-- The trust center of the SAML root CA (trusted CA 600, of no organisation): the SAML service
-- provider administration stores the root's certificate there and gives its organisation access.
INSERT INTO TrustedCA (trustedCAId, name, enabled) VALUES (600, 'SAML Root CA', 1);
-- AllSecSignIDUse: every SecSign ID with its user id, organisation, status, last login and the
-- names, e-mail address and mobile phone number of its ID profile; its id is the SecSign ID's.
DROP TABLE IF EXISTS AllSecSignIDUse;
CREATE OR REPLACE VIEW AllSecSignIDUse AS SELECT s.secSignIDId AS allSecSignIDUseId, s.UserName AS userName,
    s.UserIdId AS userIdId, s.orgId, p.emailAddress, st.userStatusTypeId, st.lastLoginDate, p.firstName, p.lastName,
    p.mobilPhoneNr, s.dateCreated FROM SecSignID s LEFT JOIN IdProfile p ON p.userIdId = s.UserIdId
    LEFT JOIN UserStatus st ON st.userIdId = s.UserIdId;
-- The password policy types, by the number that the policies of an organisation are stored under.
INSERT INTO PolicyType (policyTypeId, Description) VALUES (1, 'PIN account'), (2, 'SecSign ID dashboard'),
    (3, 'SecSign ID server'), (4, 'SecSign ID app'), (5, 'SMS OTP'), (6, 'Password reset OTP'), (7, 'SecSign ID server'),
    (8, 'Restore code'), (9, 'Remote signature');
