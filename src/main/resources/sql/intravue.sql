-- The scanner's database (intravue): only the tables and columns that the library's SQL names.
CREATE TABLE IF NOT EXISTS event (
    EventId INT NOT NULL PRIMARY KEY,
    DescId INT NOT NULL,
    Occurred DATETIME NOT NULL,
    IpAddress VARCHAR(16),
    Description VARCHAR(255),
    Type INT NOT NULL DEFAULT 0,
    Class INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS descriptor (
    DescId INT NOT NULL PRIMARY KEY,
    NetworkId INT NOT NULL DEFAULT -1,
    DescType CHAR(1) NOT NULL
);
CREATE TABLE IF NOT EXISTS desclink (
    LinkId INT NOT NULL,
    Parent INT NOT NULL,
    Child INT NOT NULL
);
CREATE TABLE IF NOT EXISTS devicedesc (
    DeviceId INT NOT NULL,
    DescId INT NOT NULL,
    Name VARCHAR(255),
    Verified INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ifdesc (
    IfId INT NOT NULL,
    DescId INT NOT NULL,
    IpAddress VARCHAR(16),
    MacAddress VARCHAR(17),
    IfWasPinged INT NOT NULL DEFAULT 0,
    PingTime INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS portdesc (
    PortId INT NOT NULL,
    DescId INT NOT NULL,
    IsUplinkPort INT NOT NULL DEFAULT 0,
    PortNo INT NOT NULL
);
CREATE TABLE IF NOT EXISTS network (
    NwId INT NOT NULL,
    NetworkId INT NOT NULL,
    Name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS scanrange (
    NetworkId INT NOT NULL,
    IpAddressFrom VARCHAR(16),
    IpAddressTo VARCHAR(16),
    TopParent VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS threshold (
    ThreshId INT NOT NULL PRIMARY KEY,
    DescId INT NOT NULL
);
CREATE TABLE IF NOT EXISTS adjthr (
    ThreshId INT NOT NULL,
    Tpl INT NOT NULL,
    SampleNo INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS adjthrsample (
    ThreshId INT NOT NULL,
    SampleNo INT NOT NULL,
    V1 DOUBLE,
    V2 DOUBLE,
    V3 DOUBLE
);
CREATE TABLE IF NOT EXISTS thrsample (
    ThreshId INT NOT NULL,
    Tpl INT NOT NULL,
    SampleNo INT NOT NULL,
    V1 DOUBLE,
    V2 DOUBLE
);
CREATE TABLE IF NOT EXISTS strings (
    RowIndex INT NOT NULL,
    String VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS zzmarker (
    Dummy INT NOT NULL
);
CREATE TABLE IF NOT EXISTS aamarker (
    Dummy INT NOT NULL
);
