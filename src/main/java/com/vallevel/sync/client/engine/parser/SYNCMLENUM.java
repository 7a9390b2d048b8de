/*
 * Maps tag ids to byte tokens and back, one code page at a time. TagTable keeps one private array
 * of (tagId, token) pairs per code page. getTagTable picks the array for a page, and getToken and
 * getTag scan it in either direction, returning 0 when the page or the entry is missing. The
 * static TWbXmlExtension fields pair numeric public ids with code page numbers, and SyncMLParam
 * turns two of those ids into DTD public-id strings.
 */
package com.vallevel.sync.client.engine.parser;

public final class SYNCMLENUM {
	/**
	 * Each extension pairs one public id, starting at 4609, with a code page number of the kind
	 * TagTable lookups take.
	 */
	public static TWbXmlExtension syncMLPublicId = new TWbXmlExtension(
			4609, 0);
	public static TWbXmlExtension metInfPublicId = new TWbXmlExtension(
			4610, 3);
	public static TWbXmlExtension devInfPublicId = new TWbXmlExtension(
			4611, 2);
	public static TWbXmlExtension codePage4Extension = new TWbXmlExtension(4612,
			4);
	public static TWbXmlExtension codePage6Extension = new TWbXmlExtension(4613,
			6);
	public static TWbXmlExtension codePage7Extension = new TWbXmlExtension(4615,
			7);
	public static TWbXmlExtension codePage8Extension = new TWbXmlExtension(4616,
			8);
	public static TWbXmlExtension codePage9Extension = new TWbXmlExtension(4617,
			9);
	public static TWbXmlExtension codePage10Extension = new TWbXmlExtension(4618,
			10);
	public static TWbXmlExtension codePage11Extension = new TWbXmlExtension(4619,
			11);
	public static TWbXmlExtension codePage12Extension = new TWbXmlExtension(4620,
			12);
	public static TWbXmlExtension codePage13Extension = new TWbXmlExtension(4621,
			13);
	public static TWbXmlExtension codePage14Extension = new TWbXmlExtension(4622,
			14);
	public static TWbXmlExtension codePage15Extension = new TWbXmlExtension(4624,
			15);
	public static TWbXmlExtension codePage16Extension = new TWbXmlExtension(4625,
			16);

	public static class SyncMLParam {
		/** * Get the public ID associated with the public ID code. */
		public static String getPublicId(int publicIdCode) {
			// Only two codes are recognised: 4609 gives the SyncML DTD string and 4611 the DevInf
			// one, matching syncMLPublicId and devInfPublicId above.
			if (4609 == publicIdCode) {
				return "-//SYNCML//DTD SyncML 1.2//EN";
			} else if (4611 == publicIdCode) {
				return "-//SYNCML//DTD DevInf 1.2//EN";
			} else {
				// Every other code yields null, including 4610, which metInfPublicId uses, so
				// callers must handle a null result.
				return null;
			}
		}
	}

	/**
	 * Declares no members.
	 */
	public static class Extension {
	}

	/**
	 * Each table holds (tagId, token) pairs for one code page. Lookups stop at the first match, so
	 * order matters only if a tag or a token repeats within a page. No entry uses 0 as tag id or
	 * token, which lets 0 stand for "not found".
	 */
	public static class TagTable {
		/**
		 * Code page 0. Tokens rise from 5 with one gap. Tag ids after 48 are not in ascending
		 * order, so lookups must not rely on sorting.
		 */
		private static TTagParam[] codePage0Tags = { new TTagParam(1, (byte) 5),
				new TTagParam(2, (byte) 6), new TTagParam(3, (byte) 7),
				new TTagParam(4, (byte) 8), new TTagParam(6, (byte) 9),
				new TTagParam(7, (byte) 10), new TTagParam(8, (byte) 11),
				new TTagParam(9, (byte) 12), new TTagParam(10, (byte) 13),
				new TTagParam(11, (byte) 14), new TTagParam(12, (byte) 15),
				new TTagParam(13, (byte) 16), new TTagParam(14, (byte) 17),
				new TTagParam(15, (byte) 18), new TTagParam(16, (byte) 19),
				new TTagParam(17, (byte) 20), new TTagParam(18, (byte) 21),
				new TTagParam(19, (byte) 22), new TTagParam(20, (byte) 23),
				new TTagParam(21, (byte) 24), new TTagParam(22, (byte) 25),
				new TTagParam(23, (byte) 26), new TTagParam(24, (byte) 27),
				new TTagParam(25, (byte) 28), new TTagParam(26, (byte) 29),
				new TTagParam(27, (byte) 30), new TTagParam(28, (byte) 31),
				new TTagParam(29, (byte) 32), new TTagParam(30, (byte) 33),
				new TTagParam(31, (byte) 34), new TTagParam(32, (byte) 35),
				new TTagParam(33, (byte) 36), new TTagParam(35, (byte) 37),
				new TTagParam(36, (byte) 38), new TTagParam(37, (byte) 39),
				new TTagParam(38, (byte) 40), new TTagParam(39, (byte) 41),
				new TTagParam(40, (byte) 42), new TTagParam(41, (byte) 43),
				new TTagParam(42, (byte) 44), new TTagParam(43, (byte) 45),
				new TTagParam(45, (byte) 46), new TTagParam(46, (byte) 47),
				new TTagParam(47, (byte) 49), new TTagParam(48, (byte) 50),
				new TTagParam(100, (byte) 51), new TTagParam(101, (byte) 52),
				new TTagParam(123, (byte) 53), new TTagParam(106, (byte) 54),
				new TTagParam(107, (byte) 55), new TTagParam(122, (byte) 56),
				new TTagParam(119, (byte) 57), new TTagParam(120, (byte) 58),
				new TTagParam(121, (byte) 59) };

		/**
		 * Code page 1. Tags 49 to 64 take tokens 5 to 20 in step, then 102 and 108 follow.
		 */
		private static TTagParam[] codePage1Tags = { new TTagParam(49, (byte) 5),
				new TTagParam(50, (byte) 6), new TTagParam(51, (byte) 7),
				new TTagParam(52, (byte) 8), new TTagParam(53, (byte) 9),
				new TTagParam(54, (byte) 10), new TTagParam(55, (byte) 11),
				new TTagParam(56, (byte) 12), new TTagParam(57, (byte) 13),
				new TTagParam(58, (byte) 14), new TTagParam(59, (byte) 15),
				new TTagParam(60, (byte) 16), new TTagParam(61, (byte) 17),
				new TTagParam(62, (byte) 18), new TTagParam(63, (byte) 19),
				new TTagParam(64, (byte) 20), new TTagParam(102, (byte) 21),
				new TTagParam(108, (byte) 22) };

		private static TTagParam[] codePage2Tags = { new TTagParam(65, (byte) 5),
				new TTagParam(66, (byte) 6), new TTagParam(67, (byte) 7),
				new TTagParam(68, (byte) 8), new TTagParam(69, (byte) 9),
				new TTagParam(70, (byte) 10), new TTagParam(71, (byte) 11),
				new TTagParam(72, (byte) 12), new TTagParam(73, (byte) 13),
				new TTagParam(74, (byte) 14), new TTagParam(75, (byte) 15),
				new TTagParam(76, (byte) 16), new TTagParam(77, (byte) 17),
				new TTagParam(78, (byte) 18), new TTagParam(79, (byte) 19),
				new TTagParam(80, (byte) 20), new TTagParam(81, (byte) 21),
				new TTagParam(82, (byte) 22), new TTagParam(83, (byte) 23),
				new TTagParam(84, (byte) 24), new TTagParam(85, (byte) 25),
				new TTagParam(86, (byte) 26), new TTagParam(87, (byte) 27),
				new TTagParam(88, (byte) 28), new TTagParam(89, (byte) 29),
				new TTagParam(90, (byte) 30), new TTagParam(91, (byte) 31),
				new TTagParam(92, (byte) 32), new TTagParam(93, (byte) 33),
				new TTagParam(94, (byte) 34), new TTagParam(95, (byte) 35),
				new TTagParam(96, (byte) 36), new TTagParam(97, (byte) 37),
				new TTagParam(98, (byte) 38), new TTagParam(99, (byte) 39),
				new TTagParam(103, (byte) 40), new TTagParam(104, (byte) 41),
				new TTagParam(105, (byte) 42), new TTagParam(109, (byte) 43),
				new TTagParam(110, (byte) 44), new TTagParam(111, (byte) 45),
				new TTagParam(113, (byte) 46), new TTagParam(114, (byte) 48),
				new TTagParam(115, (byte) 49), new TTagParam(116, (byte) 50),
				new TTagParam(117, (byte) 51), new TTagParam(118, (byte) 52),
				new TTagParam(264, (byte) 62), new TTagParam(241, (byte) 63) };

		private static TTagParam[] codePage3Tags = { new TTagParam(124, (byte) 5),
				new TTagParam(125, (byte) 6), new TTagParam(126, (byte) 7),
				new TTagParam(127, (byte) 8), new TTagParam(128, (byte) 9),
				new TTagParam(129, (byte) 10), new TTagParam(131, (byte) 12),
				new TTagParam(132, (byte) 13), new TTagParam(133, (byte) 14),
				new TTagParam(134, (byte) 15), new TTagParam(135, (byte) 16),
				new TTagParam(136, (byte) 17), new TTagParam(137, (byte) 18),
				new TTagParam(138, (byte) 19), new TTagParam(139, (byte) 20),
				new TTagParam(140, (byte) 21), new TTagParam(141, (byte) 22),
				new TTagParam(142, (byte) 23), new TTagParam(143, (byte) 24),
				new TTagParam(144, (byte) 25), new TTagParam(145, (byte) 28) };

		private static TTagParam[] codePage4Tags = { new TTagParam(150, (byte) 5),
				new TTagParam(151, (byte) 6), new TTagParam(152, (byte) 7),
				new TTagParam(153, (byte) 8), new TTagParam(154, (byte) 9),
				new TTagParam(155, (byte) 10), new TTagParam(156, (byte) 11),
				new TTagParam(157, (byte) 12), new TTagParam(158, (byte) 13),
				new TTagParam(159, (byte) 14), new TTagParam(160, (byte) 15),
				new TTagParam(161, (byte) 16), new TTagParam(162, (byte) 19),
				new TTagParam(163, (byte) 22), new TTagParam(164, (byte) 23),
				new TTagParam(165, (byte) 24), new TTagParam(166, (byte) 25) };

		/**
		 * Tag ids here also appear on other pages (150 on page 4, 222 to 224 on page 11). Each
		 * lookup searches only the page it is given, so the same id can map to different tokens on
		 * different pages.
		 */
		private static TTagParam[] codePage6Tags = { new TTagParam(212, (byte) 5),
				new TTagParam(150, (byte) 6), new TTagParam(213, (byte) 7),
				new TTagParam(214, (byte) 8), new TTagParam(215, (byte) 9),
				new TTagParam(216, (byte) 10), new TTagParam(217, (byte) 11),
				new TTagParam(218, (byte) 12), new TTagParam(219, (byte) 13),
				new TTagParam(220, (byte) 14), new TTagParam(221, (byte) 15),
				new TTagParam(222, (byte) 16), new TTagParam(223, (byte) 17),
				new TTagParam(224, (byte) 18) };

		private static TTagParam[] codePage7Tags = { new TTagParam(174, (byte) 5),
				new TTagParam(175, (byte) 6), new TTagParam(176, (byte) 7),
				new TTagParam(177, (byte) 8), new TTagParam(178, (byte) 9),
				new TTagParam(179, (byte) 10), new TTagParam(180, (byte) 11),
				new TTagParam(181, (byte) 12), new TTagParam(182, (byte) 13),
				new TTagParam(183, (byte) 14) };

		private static TTagParam[] codePage8Tags = { new TTagParam(186, (byte) 5),
				new TTagParam(187, (byte) 6), new TTagParam(188, (byte) 7),
				new TTagParam(189, (byte) 8), new TTagParam(190, (byte) 9),
				new TTagParam(191, (byte) 10), new TTagParam(192, (byte) 11),
				new TTagParam(193, (byte) 12), new TTagParam(194, (byte) 13),
				new TTagParam(195, (byte) 14), new TTagParam(196, (byte) 15),
				new TTagParam(197, (byte) 16), new TTagParam(198, (byte) 17),
				new TTagParam(199, (byte) 18), new TTagParam(200, (byte) 19),
				new TTagParam(201, (byte) 20) };

		private static TTagParam[] codePage9Tags = { new TTagParam(202, (byte) 5),
				new TTagParam(203, (byte) 6), new TTagParam(204, (byte) 7),
				new TTagParam(205, (byte) 8), new TTagParam(206, (byte) 9),
				new TTagParam(207, (byte) 10), new TTagParam(208, (byte) 11),
				new TTagParam(209, (byte) 12), new TTagParam(210, (byte) 13),
				new TTagParam(211, (byte) 14), new TTagParam(229, (byte) 15) };

		/**
		 * Holds the same ten pairs as the start of page 9, which adds one more entry, 229 with
		 * token 15.
		 */
		private static TTagParam[] codePage10Tags = { new TTagParam(202, (byte) 5),
				new TTagParam(203, (byte) 6), new TTagParam(204, (byte) 7),
				new TTagParam(205, (byte) 8), new TTagParam(206, (byte) 9),
				new TTagParam(207, (byte) 10), new TTagParam(208, (byte) 11),
				new TTagParam(209, (byte) 12), new TTagParam(210, (byte) 13),
				new TTagParam(211, (byte) 14) };

		private static TTagParam[] codePage11Tags = { new TTagParam(222, (byte) 5),
				new TTagParam(223, (byte) 6), new TTagParam(224, (byte) 7),
				new TTagParam(225, (byte) 8), new TTagParam(226, (byte) 9),
				new TTagParam(227, (byte) 10), new TTagParam(228, (byte) 11) };

		private static TTagParam[] codePage12Tags = { new TTagParam(230, (byte) 5),
				new TTagParam(231, (byte) 6), new TTagParam(232, (byte) 7),
				new TTagParam(233, (byte) 8), new TTagParam(234, (byte) 9),
				new TTagParam(235, (byte) 10), new TTagParam(236, (byte) 11),
				new TTagParam(237, (byte) 12) };

		/**
		 * No table exists for pages 5 and 13, so getTagTable returns null for them.
		 */
		private static TTagParam[] codePage14Tags = { new TTagParam(238, (byte) 5),
				new TTagParam(239, (byte) 6) };

		private static TTagParam[] codePage15Tags = { new TTagParam(250, (byte) 5),
				new TTagParam(251, (byte) 6), new TTagParam(252, (byte) 7),
				new TTagParam(253, (byte) 8), new TTagParam(254, (byte) 9),
				new TTagParam(255, (byte) 10), new TTagParam(256, (byte) 11) };

		private static TTagParam[] codePage16Tags = { new TTagParam(260, (byte) 5),
				new TTagParam(262, (byte) 6), new TTagParam(261, (byte) 7),
				new TTagParam(263, (byte) 8) };

		/** * Get the correct tag table implementation. */
		private static TTagParam[] getTagTable(int codePage) {
			// Stays null for any page not matched below, including 5, 13, negative values and
			// anything above 16.
			TTagParam[] tagTable = null;

			switch (codePage) {
			case 0:
				tagTable = codePage0Tags;
				break;
			case 1:
				tagTable = codePage1Tags;
				break;
			case 2:
				tagTable = codePage2Tags;
				break;
			case 3:
				tagTable = codePage3Tags;
				break;
			case 4:
				tagTable = codePage4Tags;
				break;
			case 6:
				tagTable = codePage6Tags;
				break;
			case 7:
				tagTable = codePage7Tags;
				break;
			case 8:
				tagTable = codePage8Tags;
				break;
			case 9:
				tagTable = codePage9Tags;
				break;
			case 10:
				tagTable = codePage10Tags;
				break;
			case 11:
				tagTable = codePage11Tags;
				break;
			case 12:
				tagTable = codePage12Tags;
				break;
			case 14:
				tagTable = codePage14Tags;
				break;
			case 15:
				tagTable = codePage15Tags;
				break;
			case 16:
				tagTable = codePage16Tags;
				break;
			}
			// Returns the shared array itself, so callers must not write to it. Only getToken and
			// getTag call this.
			return tagTable;
		}

		public static int getToken(int codePage, int tagId) {
			// 0 doubles as the not-found result, since no table lists token 0.
			int token = 0x00;

			TTagParam[] tagParams = getTagTable(codePage);

			// An unknown page, for example getToken(5, 1), returns 0 here without scanning.
			if (tagParams == null) {
				return token;
			}

			// Linear scan. For example, getToken(1, 50) meets (50, 6) at index 1 and returns 6.
			for (int i = 0; i < tagParams.length; i++) {
				if (tagParams[i].tagId == tagId) {
					// The byte widens to int with sign extension. Every listed token is below 128,
					// so the result stays positive.
					token = tagParams[i].token;
					break;
				}
			}
			// A tag missing from the page falls through with 0. For example, page 0 has no tag 5,
			// so getToken(0, 5) returns 0.
			return token;
		}

		/** * Get the tag ID associated with this token in the code page. */
		public static int getTag(int codePage, int token) {
			// Mirrors getToken: 0 means the page or the token was not found, since no table uses
			// tag id 0.
			int tagId = 0x00;

			TTagParam[] tagParams = getTagTable(codePage);
			if (tagParams == null)
				return tagId;

			// The byte token widens to int before the comparison. For example, getTag(2, 62) finds
			// (264, 62) and returns 264.
			for (int i = 0; i < tagParams.length; i++) {
				if (tagParams[i].token == token) {
					tagId = tagParams[i].tagId;
					break;
				}
			}
			// Page 3 has no token 11, so getTag(3, 11) returns 0.
			return tagId;
		}
	}

	/**
	 * Declares no members.
	 */
	public static class XltTagID {
	}

}
