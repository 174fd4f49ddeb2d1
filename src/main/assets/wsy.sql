-- Rebuild wsy.db (from /work/main): rm -f src/main/assets/wsy.db && python3 -c "import sqlite3;c=sqlite3.connect('src/main/assets/wsy.db');c.executescript(open('src/main/assets/wsy.sql',encoding='utf-8').read());c.commit();c.close()"
-- Schema of the local database, also run by DBAdapter.open() on a database whose user_version is 0.
-- Every statement ends with ';' at the end of a line, and no value contains ';'.

-- conversation list: one row per user, target, isGroup and chatType
CREATE TABLE IF NOT EXISTS tb_news (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER NOT NULL DEFAULT 0,
	targetIdx INTEGER NOT NULL DEFAULT 0,
	fileType INTEGER NOT NULL DEFAULT 0,
	msgCount INTEGER NOT NULL DEFAULT 0,
	isGroup INTEGER NOT NULL DEFAULT 0,
	name TEXT DEFAULT '',
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	onTop INTEGER NOT NULL DEFAULT 0,
	chatType INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS ix_news_user ON tb_news (userIdx, targetIdx);

-- one-to-one messages
CREATE TABLE IF NOT EXISTS tb_msg_friend (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER NOT NULL DEFAULT 0,
	msgIdx INTEGER NOT NULL DEFAULT 0,
	fileType INTEGER NOT NULL DEFAULT 0,
	senderIdx INTEGER NOT NULL DEFAULT 0,
	receiverIdx INTEGER NOT NULL DEFAULT 0,
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	localPath TEXT DEFAULT '',
	played INTEGER NOT NULL DEFAULT 0,
	chatType INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS ix_msg_friend_user ON tb_msg_friend (userIdx, msgIdx);

-- group messages
CREATE TABLE IF NOT EXISTS tb_msg_group (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER NOT NULL DEFAULT 0,
	msgIdx INTEGER NOT NULL DEFAULT 0,
	fileType INTEGER NOT NULL DEFAULT 0,
	senderIdx INTEGER NOT NULL DEFAULT 0,
	senderName TEXT DEFAULT '',
	groupIdx INTEGER NOT NULL DEFAULT 0,
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	localPath TEXT DEFAULT '',
	played INTEGER NOT NULL DEFAULT 0,
	chatType INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS ix_msg_group_user ON tb_msg_group (userIdx, groupIdx);

-- platform (customer service) messages; sendType 0 = sent by me
CREATE TABLE IF NOT EXISTS tb_msg_platform (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER NOT NULL DEFAULT 0,
	msgIdx INTEGER NOT NULL DEFAULT 0,
	fileType INTEGER NOT NULL DEFAULT 0,
	senderIdx INTEGER NOT NULL DEFAULT 0,
	sendType INTEGER NOT NULL DEFAULT 0,
	adminIdx INTEGER NOT NULL DEFAULT 0,
	adminName TEXT DEFAULT '',
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	localPath TEXT DEFAULT '',
	played INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS ix_msg_platform_user ON tb_msg_platform (userIdx, msgDate);

-- articles of a platform message of fileType 10; parentIdx = tb_msg_platform.Idx
CREATE TABLE IF NOT EXISTS tb_msg_platform_news (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER NOT NULL DEFAULT 0,
	newsIdx INTEGER NOT NULL DEFAULT 0,
	subIdx INTEGER NOT NULL DEFAULT 0,
	mainFlag INTEGER NOT NULL DEFAULT 0,
	linkFlag INTEGER NOT NULL DEFAULT 0,
	title TEXT DEFAULT '',
	content TEXT DEFAULT '',
	imagePath TEXT DEFAULT '',
	linkPath TEXT DEFAULT '',
	makeName TEXT DEFAULT '',
	makeDate TEXT DEFAULT '',
	parentIdx INTEGER NOT NULL DEFAULT 0
);

-- saved accounts (offline login, account list)
CREATE TABLE IF NOT EXISTS tb_user (
	userIdx INTEGER PRIMARY KEY,
	userName TEXT DEFAULT '',
	userPhone TEXT DEFAULT '',
	userPassword TEXT DEFAULT '',
	userSign TEXT DEFAULT '',
	userToken TEXT DEFAULT '',
	userCode TEXT DEFAULT '',
	noFriendIdx TEXT DEFAULT '',
	userAddress TEXT DEFAULT '',
	security INTEGER NOT NULL DEFAULT 0,
	weixin TEXT DEFAULT '',
	weixinQR TEXT DEFAULT '',
	userSex INTEGER NOT NULL DEFAULT 0,
	userState INTEGER NOT NULL DEFAULT 0,
	userImages TEXT DEFAULT '',
	marryState INTEGER NOT NULL DEFAULT 0,
	sendSay TEXT DEFAULT '',
	comefrom TEXT DEFAULT '',
	industryIdx TEXT DEFAULT '',
	industryName TEXT DEFAULT '',
	constellationIdx TEXT DEFAULT '',
	constellationName TEXT DEFAULT '',
	userBirthday INTEGER NOT NULL DEFAULT 0,
	isShowAction INTEGER NOT NULL DEFAULT 0,
	isAddFriend INTEGER NOT NULL DEFAULT 0,
	qrcode TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS tb_user_open_log (
	userIdx INTEGER NOT NULL DEFAULT 0,
	friendIdx INTEGER NOT NULL DEFAULT 0
);

-- regions: provinces have parentIdx '0'; ids are the national administrative division codes
CREATE TABLE IF NOT EXISTS tb_area (
	areaIdx TEXT PRIMARY KEY NOT NULL,
	areaName TEXT NOT NULL DEFAULT '',
	parentIdx TEXT NOT NULL DEFAULT '0'
);
CREATE INDEX IF NOT EXISTS ix_area_parent ON tb_area (parentIdx);

INSERT OR IGNORE INTO tb_area (areaIdx, areaName, parentIdx) VALUES
	('110000', '北京市', '0'),
	('310000', '上海市', '0'),
	('440000', '广东省', '0'),
	('330000', '浙江省', '0'),
	('320000', '江苏省', '0'),
	('210000', '辽宁省', '0'),
	('110100', '北京市', '110000'),
	('110101', '东城区', '110100'),
	('110102', '西城区', '110100'),
	('110105', '朝阳区', '110100'),
	('110108', '海淀区', '110100'),
	('310100', '上海市', '310000'),
	('310101', '黄浦区', '310100'),
	('310104', '徐汇区', '310100'),
	('310105', '长宁区', '310100'),
	('310115', '浦东新区', '310100'),
	('440100', '广州市', '440000'),
	('440103', '荔湾区', '440100'),
	('440104', '越秀区', '440100'),
	('440106', '天河区', '440100'),
	('440111', '白云区', '440100'),
	('440300', '深圳市', '440000'),
	('440303', '罗湖区', '440300'),
	('440304', '福田区', '440300'),
	('440305', '南山区', '440300'),
	('440306', '宝安区', '440300'),
	('440400', '珠海市', '440000'),
	('440402', '香洲区', '440400'),
	('440403', '斗门区', '440400'),
	('440404', '金湾区', '440400'),
	('330100', '杭州市', '330000'),
	('330102', '上城区', '330100'),
	('330105', '拱墅区', '330100'),
	('330106', '西湖区', '330100'),
	('330108', '滨江区', '330100'),
	('330200', '宁波市', '330000'),
	('330203', '海曙区', '330200'),
	('330205', '江北区', '330200'),
	('330206', '北仑区', '330200'),
	('330212', '鄞州区', '330200'),
	('320100', '南京市', '320000'),
	('320102', '玄武区', '320100'),
	('320104', '秦淮区', '320100'),
	('320106', '鼓楼区', '320100'),
	('320115', '江宁区', '320100'),
	('320500', '苏州市', '320000'),
	('320505', '虎丘区', '320500'),
	('320506', '吴中区', '320500'),
	('320507', '相城区', '320500'),
	('320508', '姑苏区', '320500'),
	('210100', '沈阳市', '210000'),
	('210102', '和平区', '210100'),
	('210103', '沈河区', '210100'),
	('210104', '大东区', '210100'),
	('210105', '皇姑区', '210100'),
	('210200', '大连市', '210000'),
	('210202', '中山区', '210200'),
	('210203', '西岗区', '210200'),
	('210204', '沙河口区', '210200'),
	('210211', '甘井子区', '210200');

PRAGMA user_version = 1;
