-- The monitor database (IvMonitor). IvDatabase.getDeviceDataFromHost copies into the first
-- tables with INSERTs that give no column list, so their columns and order match that copy.
CREATE TABLE IF NOT EXISTS desclink (
    LinkId INT NOT NULL,
    Parent INT NOT NULL,
    Child INT NOT NULL
);
CREATE TABLE IF NOT EXISTS descriptor (
    DescId INT NOT NULL,
    NetworkId INT NOT NULL,
    DescType CHAR(1) NOT NULL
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
    IfWasPinged INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS portdesc (
    PortId INT NOT NULL,
    DescId INT NOT NULL,
    IsUplinkPort INT NOT NULL DEFAULT 0,
    PortNo INT NOT NULL
);
CREATE TABLE IF NOT EXISTS threshold (
    ThreshId INT NOT NULL,
    DescId INT NOT NULL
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
-- DeviceStatisticsManager inserts descid, sampleno, type, nwid, value in that order.
CREATE TABLE IF NOT EXISTS devicestats (
    descid INT NOT NULL,
    sampleno INT NOT NULL,
    type INT NOT NULL,
    nwid INT NOT NULL,
    value INT NOT NULL
);
