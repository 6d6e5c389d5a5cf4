-- Example data set for the intravue database: one network (NetworkId 10, "Plant") whose top is
-- Switch-A (descid 2) under the root (descid 1). Its ports 5 and 6 lead to three devices, each with
-- a pinged interface. Samples cover the ten minutes from 2026-12-01 10:00 (sampleno 29935320, a
-- sampleno being a minute since the epoch, UTC) to 10:09 (29935329). Loading it replaces what the
-- tables held.
DELETE FROM event;
DELETE FROM descriptor;
DELETE FROM desclink;
DELETE FROM devicedesc;
DELETE FROM ifdesc;
DELETE FROM portdesc;
DELETE FROM network;
DELETE FROM scanrange;
DELETE FROM threshold;
DELETE FROM adjthr;
DELETE FROM adjthrsample;
DELETE FROM thrsample;
DELETE FROM strings;
DELETE FROM zzmarker;
DELETE FROM aamarker;

INSERT INTO network (NwId, NetworkId, Name) VALUES (1, 10, 'Plant');
INSERT INTO scanrange (NetworkId, IpAddressFrom, IpAddressTo, TopParent) VALUES (10, '192.0.2.1', '192.0.2.254', '192.0.2.10');

-- D device, I interface, P port
INSERT INTO descriptor (DescId, NetworkId, DescType) VALUES
    (2, 10, 'D'), (3, 10, 'I'), (4, 10, 'P'), (5, 10, 'P'), (6, 10, 'P'),
    (7, 10, 'D'), (8, 10, 'I'), (9, 10, 'D'), (10, 10, 'I'), (11, 10, 'D'), (12, 10, 'I');
INSERT INTO desclink (LinkId, Parent, Child) VALUES
    (1, 1, 2), (2, 2, 3), (3, 2, 4), (4, 2, 5), (5, 2, 6),
    (6, 5, 7), (7, 7, 8), (8, 6, 9), (9, 9, 10), (10, 5, 11), (11, 11, 12);
INSERT INTO devicedesc (DeviceId, DescId, Name, Verified) VALUES
    (1, 2, 'Switch-A', 1), (2, 7, 'Plc-1', 1), (3, 9, 'Hmi-1', 0), (4, 11, 'Drive-1', 0);
INSERT INTO ifdesc (IfId, DescId, IpAddress, MacAddress, IfWasPinged, PingTime) VALUES
    (1, 3, '192.0.2.10', '00:00:5e:00:53:0a', 1, 0),
    (2, 8, '192.0.2.21', '00:00:5e:00:53:15', 1, 5),
    (3, 10, '192.0.2.22', '00:00:5e:00:53:16', 1, 0),
    (4, 12, '192.0.2.23', '00:00:5e:00:53:17', 1, 3);
INSERT INTO portdesc (PortId, DescId, IsUplinkPort, PortNo) VALUES
    (1, 4, 1, 1), (2, 5, 0, 2), (3, 6, 0, 3);

INSERT INTO event (EventId, DescId, Occurred, IpAddress, Description, Type, Class) VALUES
    (1, 2, '2026-11-28 08:00:00', '192.0.2.10', 'Scanner started', 1, 1),
    (2, 11, '2026-11-30 09:00:00', '192.0.2.23', 'Device disconnected', 2, 103),
    (3, 7, '2026-12-01 10:03:20', '192.0.2.21', 'Device disconnected', 2, 103),
    (4, 9, '2026-12-01 10:04:10', '192.0.2.22', 'Device connected', 2, 103),
    (5, 9, '2026-12-01 10:05:30', '192.0.2.22', 'Ping Exceeded', 3, 101),
    (6, 11, '2026-12-01 10:06:00', '192.0.2.23', 'Device moved', 4, 104),
    (7, 7, '2026-12-01 10:07:45', '192.0.2.21', 'Bandwidth Exceeded', 3, 102),
    (8, 2, '2026-12-01 10:08:00', '192.0.2.10', 'Config changed', 5, 19);

-- Tpl 7 ping on the four interfaces, Tpl 5 bandwidth on Plc-1 and on the switch's uplink port
INSERT INTO threshold (ThreshId, DescId) VALUES
    (101, 3), (102, 8), (103, 10), (104, 12), (201, 7), (202, 4);
INSERT INTO adjthr (ThreshId, Tpl, SampleNo) VALUES
    (101, 7, 29935329), (102, 7, 29935329), (103, 7, 29935329), (104, 7, 29935329),
    (201, 5, 29935329), (202, 5, 29935329);
-- ping: V1 response, V2 percent of pings that failed; bandwidth: V1 transmit, V2 receive
INSERT INTO adjthrsample (ThreshId, SampleNo, V1, V2, V3) VALUES
    (101,29935320,500,0,0), (101,29935321,500,0,0), (101,29935322,500,0,0), (101,29935323,500,0,0), (101,29935324,500,0,0), (101,29935325,500,0,0), (101,29935326,500,0,0), (101,29935327,500,0,0), (101,29935328,500,0,0), (101,29935329,500,0,0),
    (102,29935320,1000,0,0), (102,29935321,1100,0,0), (102,29935322,1200,40,0), (102,29935323,1300,40,0), (102,29935324,1400,0,0), (102,29935325,1500,0,0), (102,29935326,1600,0,0), (102,29935327,1700,100,0), (102,29935328,1800,0,0), (102,29935329,1900,30,0),
    (103,29935320,2000,0,0), (103,29935321,2000,0,0), (103,29935322,2000,0,0), (103,29935323,2000,0,0), (103,29935324,2000,0,0), (103,29935325,2000,100,0), (103,29935326,2000,50,0), (103,29935327,2000,0,0), (103,29935328,2000,0,0), (103,29935329,2000,0,0),
    (104,29935320,800,0,0), (104,29935321,800,0,0), (104,29935322,800,0,0), (104,29935323,800,0,0), (104,29935324,800,0,0), (104,29935325,800,0,0), (104,29935326,800,0,0), (104,29935327,800,0,0), (104,29935328,800,0,0), (104,29935329,800,0,0),
    (201,29935320,100,200,0), (201,29935321,101,201,0), (201,29935322,102,202,0), (201,29935323,103,203,0), (201,29935324,104,204,0), (201,29935325,105,205,0), (201,29935326,106,206,0), (201,29935327,107,207,0), (201,29935328,108,208,0), (201,29935329,109,209,0),
    (202,29935320,1000,2000,0), (202,29935321,1001,2001,0), (202,29935322,1002,2002,0), (202,29935323,1003,2003,0), (202,29935324,1004,2004,0), (202,29935325,1005,2005,0), (202,29935326,1006,2006,0), (202,29935327,1007,2007,0), (202,29935328,1008,2008,0), (202,29935329,1009,2009,0);
INSERT INTO thrsample (ThreshId, Tpl, SampleNo, V1, V2) VALUES
    (101, 7, 29935327, 500, 0), (201, 5, 29935327, 107, 207), (201, 5, 29935328, 108, 208);

INSERT INTO strings (RowIndex, String) VALUES (19, '7');
INSERT INTO zzmarker (Dummy) VALUES (1);
INSERT INTO aamarker (Dummy) VALUES (1);
