SET NAMES utf8mb4;

-- b_user: SysUserRepository, SysLoginService (login by loginId/email/mobile, app accounts with status 'Lock')
CREATE TABLE IF NOT EXISTS b_user (
  userId INT NOT NULL AUTO_INCREMENT,
  loginId VARCHAR(64) NOT NULL,
  password VARCHAR(128) NULL,
  userName VARCHAR(128) NULL,
  nickName VARCHAR(128) NULL,
  orgCode VARCHAR(64) NULL,
  nodeCode VARCHAR(64) NULL,
  email VARCHAR(128) NULL,
  mobile VARCHAR(32) NULL,
  roles VARCHAR(255) NULL,
  isActive VARCHAR(1) NULL,
  homeUrl VARCHAR(255) NULL,
  status VARCHAR(16) NULL,
  PRIMARY KEY (userId),
  KEY idx_b_user_loginId (loginId),
  KEY idx_b_user_email (email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_role: SysRoleRepository, SysUserRepository.getUserRoles
CREATE TABLE IF NOT EXISTS b_role (
  roleId INT NOT NULL AUTO_INCREMENT,
  roleName VARCHAR(128) NULL,
  roleType VARCHAR(32) NULL,
  role VARCHAR(64) NULL,
  PRIMARY KEY (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_userrole: SysUserRoleRepository, SysUserRepository, SysRoleRepository, SysMenuRepository joins
CREATE TABLE IF NOT EXISTS b_userrole (
  userRoleId INT NOT NULL AUTO_INCREMENT,
  userId INT NULL,
  roleId INT NULL,
  status INT NULL,
  PRIMARY KEY (userRoleId),
  KEY idx_b_userrole_userId (userId),
  KEY idx_b_userrole_roleId (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_menu: SysMenuRepository, SysUserRepository.hasMenuRight
CREATE TABLE IF NOT EXISTS b_menu (
  menuId INT NOT NULL AUTO_INCREMENT,
  menuName VARCHAR(128) NULL,
  menuUrl VARCHAR(255) NULL,
  target VARCHAR(64) NULL,
  menuType VARCHAR(8) NULL,
  seqno INT NULL,
  subSystem VARCHAR(64) NULL,
  parentId INT NULL,
  isPublic VARCHAR(1) NULL,
  PRIMARY KEY (menuId),
  KEY idx_b_menu_parentId (parentId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_rolemenu: SysRoleMenuRepository, SysRoleRepository, SysMenuRepository and SysUserRepository joins
CREATE TABLE IF NOT EXISTS b_rolemenu (
  rolemenuid INT NOT NULL AUTO_INCREMENT,
  roleId INT NULL,
  menuId INT NULL,
  PRIMARY KEY (rolemenuid),
  KEY idx_b_rolemenu_roleId (roleId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_organization: SysOrganizationRepository, SysUserRepository.queryUsersByOrgId
CREATE TABLE IF NOT EXISTS b_organization (
  orgId INT NOT NULL AUTO_INCREMENT,
  orgName VARCHAR(128) NULL,
  orgCode VARCHAR(64) NULL,
  parentId INT NULL,
  PRIMARY KEY (orgId),
  KEY idx_b_organization_orgCode (orgCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_valuelist: SysValueListRepository (dictionary rows by typeName/keyName)
CREATE TABLE IF NOT EXISTS b_valuelist (
  valueListID INT NOT NULL AUTO_INCREMENT,
  typeName VARCHAR(64) NULL,
  keyName VARCHAR(64) NULL,
  valueText VARCHAR(255) NULL,
  seqno INT NULL,
  PRIMARY KEY (valueListID),
  KEY idx_b_valuelist_type_key (typeName, keyName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_valueListTable: SysValueListRepository.getSqlTemplate (CommonValueList.* SQL templates)
CREATE TABLE IF NOT EXISTS b_valueListTable (
  valueListTableId INT NOT NULL AUTO_INCREMENT,
  valueListName VARCHAR(128) NULL,
  sqlTpl TEXT NULL,
  PRIMARY KEY (valueListTableId),
  KEY idx_b_valueListTable_name (valueListName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_variable: SysVariableRepository
CREATE TABLE IF NOT EXISTS b_variable (
  variableId INT NOT NULL AUTO_INCREMENT,
  variableName VARCHAR(128) NULL,
  variableValue VARCHAR(2000) NULL,
  description VARCHAR(500) NULL,
  PRIMARY KEY (variableId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_syslog: AppLogUtils (action/patch logs), SysLogRepository via AppLogService.logLoginAction
CREATE TABLE IF NOT EXISTS b_syslog (
  syslogId INT NOT NULL AUTO_INCREMENT,
  action VARCHAR(128) NULL,
  description TEXT NULL,
  actionBy VARCHAR(64) NULL,
  actionDate DATETIME NULL,
  tableName VARCHAR(128) NULL,
  oId VARCHAR(128) NULL,
  PRIMARY KEY (syslogId),
  KEY idx_b_syslog_table_oid (tableName, oId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_schedulejob_log: ScheduleJobLogRepository via AppLogService.logJobLog (begin/end as dates)
CREATE TABLE IF NOT EXISTS b_schedulejob_log (
  schedulejobLogId INT NOT NULL AUTO_INCREMENT,
  jobName VARCHAR(128) NULL,
  jobInstanceId VARCHAR(128) NULL,
  jobResult TEXT NULL,
  timeConsuming BIGINT NULL,
  beginTime DATETIME(3) NULL,
  endTime DATETIME(3) NULL,
  created DATETIME NULL,
  createdBy VARCHAR(64) NULL,
  PRIMARY KEY (schedulejobLogId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- b_job_log: AppLogUtils.logJobLog (begin/end as epoch millis)
CREATE TABLE IF NOT EXISTS b_job_log (
  jobLogId INT NOT NULL AUTO_INCREMENT,
  jobName VARCHAR(128) NULL,
  jobInstanceId VARCHAR(128) NULL,
  jobResult TEXT NULL,
  timeConsuming BIGINT NULL,
  beginTime BIGINT NULL,
  endTime BIGINT NULL,
  created DATETIME NULL,
  createdBy VARCHAR(64) NULL,
  PRIMARY KEY (jobLogId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

INSERT IGNORE INTO b_user (userId, loginId, password, userName, nickName, orgCode, nodeCode, email, mobile, roles, isActive, homeUrl, status) VALUES
  (1, 'admin', '0192023a7bbd73250516f069df18b500', 'Administrator', NULL, '1001', NULL, 'admin@example.com', '13800000000', NULL, 'Y', NULL, 'Enabled'),
  (2, 'testApp', 'testAppKey', 'Test App', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Lock');

INSERT IGNORE INTO b_role (roleId, roleName, roleType, role) VALUES
  (1, 'Administrators', 'MenuTree', 'admin');

INSERT IGNORE INTO b_userrole (userRoleId, userId, roleId, status) VALUES
  (1, 1, 1, 1);

INSERT IGNORE INTO b_menu (menuId, menuName, menuUrl, target, menuType, seqno, subSystem, parentId, isPublic) VALUES
  (1, 'System', '#system', NULL, 'F', 1, 'system', 0, 'Y'),
  (2, 'Users', '/admin/user.html', 'mainFrame', 'M', 1, 'system', 1, 'N'),
  (3, 'Home', '/index.html', 'mainFrame', 'M', 2, 'system', 1, 'Y');

INSERT IGNORE INTO b_rolemenu (rolemenuid, roleId, menuId) VALUES
  (1, 1, 1),
  (2, 1, 2),
  (3, 1, 3);

INSERT IGNORE INTO b_organization (orgId, orgName, orgCode, parentId) VALUES
  (1, 'Head Office', '1001', 0),
  (2, 'Branch Office', '100101', 1);

INSERT IGNORE INTO b_valuelist (valueListID, typeName, keyName, valueText, seqno) VALUES
  (1, 'sex', '1', 'Male', 1),
  (2, 'sex', '2', 'Female', 2),
  (3, 'city', '110000', 'Beijing', 1),
  (4, 'city', '110100', 'Beijing City', 2),
  (5, 'city', '120000', 'Tianjin', 3),
  (6, 'district', '110101', 'Dongcheng', 1),
  (7, 'district', '110102', 'Xicheng', 2),
  (8, 'district', '110201', 'Miyun', 3);

INSERT IGNORE INTO b_valueListTable (valueListTableId, valueListName, sqlTpl) VALUES
  (1, 'CommonValueList.orgList', 'select orgCode as keyName, orgName as valueText from b_organization order by orgId');
