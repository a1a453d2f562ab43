/*
 * Holds fixed integer data as static members: a long run of int constants named styleIndex0
 * through styleIndex275, then int arrays named after widgets or properties. Nothing here computes
 * anything; other code reads the values by name through the class. The int constants lie between 0
 * and 74, repeat freely and skip 63 and 64. Every array lists its entries in strictly ascending
 * order, with no repeat inside one array. The longest array, inputAttrs, has 75 entries, so it is
 * the only one that every styleIndex value falls inside; the next longest, dialogAttrs, has 42.
 */
package resources.ids;

 /**
  * Declared abstract and with no constructor of its own, so new ResourceIds() does not compile.
  * Every member is static, so callers reach values such as ResourceIds.styleIndex3 or
  * ResourceIds.buttonAttrs without an instance.
  */
 public abstract class ResourceIds {
 		/**
 		 * Each styleIndex field is a compile-time constant, so the Java compiler copies its value
 		 * into every class that reads it. A changed number here reaches those readers only when
 		 * they are recompiled too. Reading one of these constants also does not start
 		 * initialization of this class.
 		 */
 		public static final int styleIndex0 = 18;
 		/**
 		 * Values are not unique: styleIndex1, styleIndex14 and styleIndex19 all hold 0, and 0
 		 * recurs many times below. A value therefore cannot be mapped back to a single name. Two
 		 * constants with the same value cannot both serve as case labels in one switch, because
 		 * duplicate labels do not compile.
 		 */
 		public static final int styleIndex1 = 0;
 		public static final int styleIndex2 = 16;
 		public static final int styleIndex3 = 3;
 		public static final int styleIndex4 = 17;
 		/**
 		 * 71 lies past the end of every array below except inputAttrs, whose 75 entries have
 		 * positions 0 to 74. dialogAttrs, the next longest at 42 entries, stops at 41. The same
 		 * holds for 72, 73 and 74 in styleIndex11, styleIndex17 and styleIndex24.
 		 */
 		public static final int styleIndex5 = 71;
 		public static final int styleIndex6 = 19;
 		public static final int styleIndex7 = 1;
 		public static final int styleIndex8 = 17;
 		public static final int styleIndex9 = 4;
 		public static final int styleIndex10 = 18;
 		public static final int styleIndex11 = 72;
 		public static final int styleIndex12 = 20;
 		public static final int styleIndex13 = 18;
 		public static final int styleIndex14 = 0;
 		public static final int styleIndex15 = 5;
 		public static final int styleIndex16 = 19;
 		public static final int styleIndex17 = 73;
 		public static final int styleIndex18 = 21;
 		/**
 		 * styleIndex24, at 74, holds the largest value in the list. Anything sized from these values
 		 * needs room for 75 slots (0 through 74).
 		 */
 		public static final int styleIndex19 = 0;
 		/**
 		 * The numbers in the names do not track the values: styleIndex18 holds 21, styleIndex19
 		 * drops to 0 and styleIndex20 rises to 19. Nothing may assume that values grow as the
 		 * name's number grows.
 		 */
 		public static final int styleIndex20 = 19;
 		public static final int styleIndex21 = 1;
 		public static final int styleIndex22 = 6;
 		public static final int styleIndex23 = 20;
 		/**
 		 * 74 equals inputAttrs.length - 1, the last position of that array. Any value of 75 or
 		 * more would fall beyond the end of every array in this class.
 		 */
 		public static final int styleIndex24 = 74;
 		public static final int styleIndex25 = 22;
 		public static final int styleIndex26 = 1;
 		public static final int styleIndex27 = 21;
 		public static final int styleIndex28 = 2;
 		public static final int styleIndex29 = 7;
 		public static final int styleIndex30 = 21;
 		public static final int styleIndex31 = 24;
 		public static final int styleIndex32 = 2;
 		public static final int styleIndex33 = 22;
 		public static final int styleIndex34 = 3;
 		public static final int styleIndex35 = 8;
 		public static final int styleIndex36 = 22;
 		public static final int styleIndex37 = 0;
 		/**
 		 * Neighbouring declarations jump about freely, as 22, 0, 23, 9 here shows. Anything that
 		 * relies on one of these values must read that exact field, not a field next to it.
 		 */
 		public static final int styleIndex38 = 23;
 		public static final int styleIndex39 = 9;
 		public static final int styleIndex40 = 23;
 		public static final int styleIndex41 = 1;
 		public static final int styleIndex42 = 0;
 		public static final int styleIndex43 = 0;
 		public static final int styleIndex44 = 24;
 		public static final int styleIndex45 = 2;
 		public static final int styleIndex46 = 0;
 		public static final int styleIndex47 = 1;
 		public static final int styleIndex48 = 25;
 		public static final int styleIndex49 = 0;
 		public static final int styleIndex50 = 1;
 		public static final int styleIndex51 = 2;
 		public static final int styleIndex52 = 26;
 		public static final int styleIndex53 = 1;
 		public static final int styleIndex54 = 2;
 		public static final int styleIndex55 = 0;
 		public static final int styleIndex56 = 3;
 		public static final int styleIndex57 = 27;
 		public static final int styleIndex58 = 3;
 		public static final int styleIndex59 = 0;
 		public static final int styleIndex60 = 3;
 		public static final int styleIndex61 = 1;
 		public static final int styleIndex62 = 4;
 		public static final int styleIndex63 = 28;
 		public static final int styleIndex64 = 4;
 		public static final int styleIndex65 = 1;
 		public static final int styleIndex66 = 4;
 		public static final int styleIndex67 = 5;
 		public static final int styleIndex68 = 29;
 		public static final int styleIndex69 = 5;
 		public static final int styleIndex70 = 5;
 		public static final int styleIndex71 = 0;
 		public static final int styleIndex72 = 6;
 		public static final int styleIndex73 = 30;
 		public static final int styleIndex74 = 6;
 		public static final int styleIndex75 = 1;
 		public static final int styleIndex76 = 31;
 		public static final int styleIndex77 = 7;
 		public static final int styleIndex78 = 0;
 		public static final int styleIndex79 = 0;
 		public static final int styleIndex80 = 32;
 		public static final int styleIndex81 = 8;
 		public static final int styleIndex82 = 2;
 		public static final int styleIndex83 = 33;
 		public static final int styleIndex84 = 9;
 		public static final int styleIndex85 = 4;
 		public static final int styleIndex86 = 0;
 		public static final int styleIndex87 = 0;
 		public static final int styleIndex88 = 34;
 		public static final int styleIndex89 = 10;
 		public static final int styleIndex90 = 7;
 		public static final int styleIndex91 = 1;
 		public static final int styleIndex92 = 1;
 		public static final int styleIndex93 = 35;
 		public static final int styleIndex94 = 11;
 		public static final int styleIndex95 = 0;
 		public static final int styleIndex96 = 2;
 		public static final int styleIndex97 = 2;
 		public static final int styleIndex98 = 36;
 		public static final int styleIndex99 = 12;
 		public static final int styleIndex100 = 1;
 		public static final int styleIndex101 = 1;
 		public static final int styleIndex102 = 3;
 		public static final int styleIndex103 = 3;
 		public static final int styleIndex104 = 37;
 		public static final int styleIndex105 = 13;
 		public static final int styleIndex106 = 2;
 		public static final int styleIndex107 = 2;
 		public static final int styleIndex108 = 4;
 		public static final int styleIndex109 = 4;
 		public static final int styleIndex110 = 38;
 		public static final int styleIndex111 = 14;
 		public static final int styleIndex112 = 3;
 		public static final int styleIndex113 = 5;
 		public static final int styleIndex114 = 39;
 		public static final int styleIndex115 = 15;
 		public static final int styleIndex116 = 4;
 		public static final int styleIndex117 = 0;
 		public static final int styleIndex118 = 6;
 		public static final int styleIndex119 = 40;
 		public static final int styleIndex120 = 16;
 		public static final int styleIndex121 = 5;
 		public static final int styleIndex122 = 1;
 		public static final int styleIndex123 = 7;
 		public static final int styleIndex124 = 41;
 		public static final int styleIndex125 = 17;
 		public static final int styleIndex126 = 7;
 		public static final int styleIndex127 = 2;
 		public static final int styleIndex128 = 8;
 		public static final int styleIndex129 = 42;
 		public static final int styleIndex130 = 18;
 		public static final int styleIndex131 = 8;
 		public static final int styleIndex132 = 9;
 		public static final int styleIndex133 = 43;
 		public static final int styleIndex134 = 19;
 		public static final int styleIndex135 = 9;
 		public static final int styleIndex136 = 0;
 		public static final int styleIndex137 = 44;
 		public static final int styleIndex138 = 20;
 		public static final int styleIndex139 = 0;
 		public static final int styleIndex140 = 10;
 		public static final int styleIndex141 = 1;
 		public static final int styleIndex142 = 0;
 		public static final int styleIndex143 = 45;
 		public static final int styleIndex144 = 21;
 		public static final int styleIndex145 = 1;
 		public static final int styleIndex146 = 2;
 		public static final int styleIndex147 = 46;
 		public static final int styleIndex148 = 22;
 		public static final int styleIndex149 = 2;
 		public static final int styleIndex150 = 0;
 		public static final int styleIndex151 = 47;
 		public static final int styleIndex152 = 23;
 		public static final int styleIndex153 = 3;
 		public static final int styleIndex154 = 1;
 		public static final int styleIndex155 = 0;
 		public static final int styleIndex156 = 48;
 		public static final int styleIndex157 = 24;
 		public static final int styleIndex158 = 4;
 		public static final int styleIndex159 = 2;
 		public static final int styleIndex160 = 1;
 		public static final int styleIndex161 = 49;
 		public static final int styleIndex162 = 25;
 		public static final int styleIndex163 = 5;
 		public static final int styleIndex164 = 3;
 		public static final int styleIndex165 = 2;
 		public static final int styleIndex166 = 0;
 		public static final int styleIndex167 = 50;
 		public static final int styleIndex168 = 0;
 		public static final int styleIndex169 = 26;
 		public static final int styleIndex170 = 6;
 		public static final int styleIndex171 = 4;
 		public static final int styleIndex172 = 3;
 		public static final int styleIndex173 = 51;
 		public static final int styleIndex174 = 1;
 		public static final int styleIndex175 = 27;
 		public static final int styleIndex176 = 5;
 		public static final int styleIndex177 = 4;
 		public static final int styleIndex178 = 0;
 		public static final int styleIndex179 = 52;
 		public static final int styleIndex180 = 2;
 		public static final int styleIndex181 = 28;
 		public static final int styleIndex182 = 0;
 		public static final int styleIndex183 = 6;
 		public static final int styleIndex184 = 1;
 		public static final int styleIndex185 = 53;
 		public static final int styleIndex186 = 3;
 		public static final int styleIndex187 = 29;
 		public static final int styleIndex188 = 1;
 		public static final int styleIndex189 = 7;
 		public static final int styleIndex190 = 2;
 		public static final int styleIndex191 = 54;
 		public static final int styleIndex192 = 4;
 		public static final int styleIndex193 = 30;
 		public static final int styleIndex194 = 2;
 		public static final int styleIndex195 = 8;
 		public static final int styleIndex196 = 3;
 		public static final int styleIndex197 = 55;
 		public static final int styleIndex198 = 5;
 		public static final int styleIndex199 = 31;
 		public static final int styleIndex200 = 3;
 		public static final int styleIndex201 = 9;
 		public static final int styleIndex202 = 4;
 		public static final int styleIndex203 = 56;
 		public static final int styleIndex204 = 6;
 		public static final int styleIndex205 = 32;
 		public static final int styleIndex206 = 4;
 		public static final int styleIndex207 = 5;
 		public static final int styleIndex208 = 57;
 		public static final int styleIndex209 = 7;
 		public static final int styleIndex210 = 33;
 		public static final int styleIndex211 = 5;
 		public static final int styleIndex212 = 0;
 		public static final int styleIndex213 = 6;
 		public static final int styleIndex214 = 58;
 		public static final int styleIndex215 = 8;
 		public static final int styleIndex216 = 34;
 		public static final int styleIndex217 = 6;
 		public static final int styleIndex218 = 0;
 		public static final int styleIndex219 = 7;
 		public static final int styleIndex220 = 59;
 		public static final int styleIndex221 = 9;
 		public static final int styleIndex222 = 35;
 		public static final int styleIndex223 = 7;
 		public static final int styleIndex224 = 1;
 		public static final int styleIndex225 = 8;
 		public static final int styleIndex226 = 60;
 		public static final int styleIndex227 = 10;
 		public static final int styleIndex228 = 36;
 		public static final int styleIndex229 = 8;
 		public static final int styleIndex230 = 2;
 		public static final int styleIndex231 = 9;
 		public static final int styleIndex232 = 61;
 		public static final int styleIndex233 = 11;
 		public static final int styleIndex234 = 37;
 		public static final int styleIndex235 = 9;
 		public static final int styleIndex236 = 3;
 		public static final int styleIndex237 = 0;
 		public static final int styleIndex238 = 10;
 		public static final int styleIndex239 = 62;
 		public static final int styleIndex240 = 12;
 		public static final int styleIndex241 = 39;
 		public static final int styleIndex242 = 10;
 		public static final int styleIndex243 = 4;
 		public static final int styleIndex244 = 11;
 		/**
 		 * Values jump from 62 in styleIndex239 to 65 here; no constant in the class holds 63 or
 		 * 64. Code that walks 0 to 74 as if each number had a constant behind it would meet two
 		 * numbers with none.
 		 */
 		public static final int styleIndex245 = 65;
 		public static final int styleIndex246 = 13;
 		public static final int styleIndex247 = 40;
 		public static final int styleIndex248 = 11;
 		public static final int styleIndex249 = 6;
 		public static final int styleIndex250 = 12;
 		public static final int styleIndex251 = 66;
 		public static final int styleIndex252 = 14;
 		public static final int styleIndex253 = 41;
 		public static final int styleIndex254 = 12;
 		public static final int styleIndex255 = 7;
 		public static final int styleIndex256 = 13;
 		public static final int styleIndex257 = 67;
 		public static final int styleIndex258 = 15;
 		public static final int styleIndex259 = 13;
 		public static final int styleIndex260 = 8;
 		public static final int styleIndex261 = 0;
 		public static final int styleIndex262 = 14;
 		public static final int styleIndex263 = 68;
 		public static final int styleIndex264 = 16;
 		public static final int styleIndex265 = 14;
 		public static final int styleIndex266 = 9;
 		public static final int styleIndex267 = 1;
 		public static final int styleIndex268 = 15;
 		public static final int styleIndex269 = 69;
 		public static final int styleIndex270 = 17;
 		public static final int styleIndex271 = 15;
 		public static final int styleIndex272 = 10;
 		public static final int styleIndex273 = 2;
 		public static final int styleIndex274 = 16;
 		/**
 		 * styleIndex275 is the last int constant, yet its 70 sits below the 71 to 74 held by
 		 * styleIndex5, styleIndex11, styleIndex17 and styleIndex24. The largest value is therefore
 		 * not the one declared last.
 		 */
 		public static final int styleIndex275 = 70;
 		/**
 		 * Unlike the ints above, these arrays are not compile-time constants. They are built when
 		 * the class is initialized, on first access to any of them, and every reader shares the
 		 * same array object. final fixes only the reference, so an element written anywhere
 		 * changes what all readers see; treat entries as read-only. buttonAttrs has 9 entries, at
 		 * positions 0 to 8.
 		 */
 		public static final int[] buttonAttrs = {16842964, 16843919, 16844096, 2130903508, 2130903541, 2130903851, 2130903852, 2130903853, 2130904239};
 		/**
 		 * Every array keeps its entries in strictly ascending order, so entries below 2130903000
 		 * always come first, as the three small values that open buttonAttrs show. A new entry
 		 * must go in at its sorted place, which shifts the position of each entry after it.
 		 */
 		public static final int[] toolbarAttrs = {2130904230, 2130904231, 2130904235, 2130904236};
 		public static final int[] chipAttrs = {2130903847, 2130903848, 2130903849};
 		/**
 		 * 28 entries, at positions 0 to 27. The run from 2130903130 to 2130903147 skips only
 		 * 2130903136, so adjacent positions do not always hold adjacent values: position 7 holds
 		 * 2130903137, not 2130903136.
 		 */
 		public static final int[] textInputAttrs = {2130903108, 2130903120, 2130903130, 2130903131, 2130903132, 2130903133, 2130903134, 2130903135, 2130903137, 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903689, 2130903690, 2130903775, 2130903942, 2130903946, 2130904030, 2130904032, 2130904488, 2130904489};
 		public static final int[] cardAttrs = {16843065, 2130903674, 2130903714, 2130903717, 2130903722, 2130903957, 2130904173, 2130904175, 2130904448, 2130904451, 2130904468, 2130904498, 2130904504, 2130904506, 2130904507, 2130904508};
 		public static final int[] switchAttrs = {2130903082, 2130903128, 2130903508, 2130903575, 2130903576, 2130903577, 2130903578, 2130903579, 2130903580, 2130903581, 2130903678, 2130903952, 2130904022, 2130904046, 2130904048, 2130904049, 2130904120};
 		public static final int[] sliderAttrs = {16843072, 2130903369, 2130903737, 2130904148, 2130904159};
 		/**
 		 * 25 entries. The first five match the first five of alignmentAttrs further down, so the
 		 * two arrays agree position by position through position 4 and differ from position 5 on
 		 * (2130903155 here, 2130903414 there).
 		 */
 		public static final int[] navigationAttrs = {16843039, 16843040, 16843840, 2130903128, 2130903154, 2130903155, 2130903156, 2130903157, 2130903158, 2130903159, 2130903161, 2130903162, 2130903163, 2130903164, 2130903649, 2130903880, 2130903881, 2130903882, 2130904046, 2130904048, 2130904049, 2130904053, 2130904148, 2130904159, 2130904172};
 		/**
 		 * Eleven consecutive values, so entry i equals 2130903215 + i for i from 0 to 10. That
 		 * formula holds only because the run has no gap.
 		 */
 		public static final int[] progressAttrs = {2130903215, 2130903216, 2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903225};
 		/**
 		 * 42 entries, at positions 0 to 41. This is the longest array after inputAttrs, so any
 		 * styleIndex value from 42 upward is out of range here.
 		 */
 		public static final int[] dialogAttrs = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130903236, 2130903237, 2130903241, 2130903242, 2130903245, 2130903246, 2130903247, 2130903249, 2130903250, 2130903251, 2130903252, 2130903253, 2130903254, 2130903255, 2130903260, 2130903261, 2130903262, 2130903264, 2130903280, 2130903281, 2130903282, 2130903283, 2130903284, 2130903285, 2130903286, 2130903527, 2130903675, 2130903693, 2130903699, 2130904122, 2130904148, 2130904159, 2130904178, 2130904368, 2130904383};
 		public static final int[] tabLayoutAttrs = {2130903235, 2130903256, 2130903257, 2130903258, 2130904145, 2130904192, 2130904194};
 		public static final int[] bottomSheetAttrs = {2130903713, 2130903716, 2130903718, 2130903720, 2130903721};
 		public static final int[] badgeAttrs = {2130903276, 2130903279};
 		public static final int[] fabAttrs = {2130903277, 2130903914, 2130904146};
 		public static final int[] materialThemeAttrs = {2130903292, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297, 2130903410, 2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903574, 2130903643, 2130903945, 2130904129, 2130904131, 2130904240, 2130904252, 2130904254, 2130904418, 2130904420, 2130904421, 2130904428, 2130904429, 2130904432, 2130904435};
 		public static final int[] searchBarAttrs = {2130903785, 2130903786};
 		public static final int[] dividerAttrs = {2130903128, 2130904046, 2130904053};
 		public static final int[] imageAttrs = {2130903291, 2130903508, 2130903564, 2130903565, 2130903675, 2130904178, 2130904184};
 		public static final int[] spinnerAttrs = {2130903152, 2130903153};
 		public static final int[] checkBoxAttrs = {16842766, 2130903128, 2130903129, 2130903168, 2130903508, 2130903527, 2130903582, 2130903583, 2130903675, 2130903691, 2130903944, 2130904096, 2130904122, 2130904148, 2130904159, 2130904178, 2130904483};
 		/**
 		 * A single entry, the same value as spinnerAttrs[0]; position 0 is its only valid
 		 * position.
 		 */
 		public static final int[] radioAttrs = {2130903152};
 		public static final int[] expandableAttrs = {2130903128, 2130903878, 2130903880, 2130903881, 2130903882};
 		public static final int[] carouselAttrs = {2130903686, 2130903856};
 		public static final int[] timePickerAttrs = {16843017, 16843264, 2130903645};
 		/**
 		 * Shares 2130903878 and 2130903880 through 2130903882 with expandableAttrs just above.
 		 * Here they sit at positions 0 to 3, but there at 1 to 4, because expandableAttrs starts
 		 * with the smaller 2130903128. A shared value therefore does not mean a shared position.
 		 */
 		public static final int[] swipeRefreshAttrs = {2130903878, 2130903880, 2130903881, 2130903882, 2130904046, 2130904048, 2130904049, 2130904051, 2130904053};
 		public static final int[] scrollViewAttrs = {2130903712, 2130903719, 2130904464, 2130904466, 2130904467};
 		public static final int[] listAttrs = {2130903377, 2130903378, 2130903393, 2130903717, 2130903721};
 		public static final int[] stateAttrs = {2130903121, 2130903122, 2130903123, 2130903124, 2130903128};
 		/**
 		 * Six consecutive values, so entry i is 2130903883 + i for i from 0 to 5.
 		 */
 		public static final int[] gridAttrs = {2130903883, 2130903884, 2130903885, 2130903886, 2130903887, 2130903888};
 		public static final int[] layoutAttrs = {16843296, 16843916, 2130903498, 2130904187, 2130904188, 2130904189, 2130904190};
 		public static final int[] editTextAttrs = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903128, 2130903129, 2130903420, 2130903508, 2130903692, 2130903694, 2130903696, 2130903697, 2130903700, 2130903701, 2130904040, 2130904122, 2130904148, 2130904159, 2130904243, 2130904244, 2130904434};
 		public static final int[] frameAttrs = {16842766, 16843027, 2130903201, 2130903725, 2130904148, 2130904159};
 		public static final int[] linearAttrs = {16842766, 16843027, 2130903234, 2130903725, 2130904145, 2130904148, 2130904159, 2130904194};
 		public static final int[] pagerAttrs = {16843277, 2130903128, 2130903448, 2130903449, 2130903450, 2130903451, 2130904029, 2130904107, 2130904521, 2130904522, 2130904523};
 		public static final int[] marginAttrs = {16843191, 16843192, 16843193, 16843194, 2130903734, 2130903748, 2130903749, 2130903756, 2130903757, 2130903762};
 		public static final int[] paddingAttrs = {16843237, 2130903210, 2130903236, 2130903238, 2130903239, 2130903240, 2130903241, 2130904122, 2130904148, 2130904159, 2130904232, 2130904243, 2130904244};
 		public static final int[] shapeAttrs = {16843015, 2130903193, 2130903195, 2130903197, 2130903198, 2130903204, 2130903226, 2130903243, 2130903530, 2130903537, 2130904485};
 		public static final int[] colorAttrs = {2130904233, 2130904234};
 		public static final int[] motionAttrs = {2130903473, 2130903475, 2130903476, 2130903478, 2130903777};
 		/**
 		 * Both entries also appear in shapeAttrs, at positions 5 and 10 there instead of 0 and 1
 		 * here. The second one is also the single entry of enabledAttrs.
 		 */
 		public static final int[] insetAttrs = {2130903204, 2130904485};
 		/**
 		 * The pair 2130904148 and 2130904159 also appears together in many other arrays, for
 		 * example sliderAttrs, dialogAttrs and inputAttrs, each time at different positions.
 		 */
 		public static final int[] elevationAttrs = {2130904148, 2130904159};
 		public static final int[] strokeAttrs = {2130903447, 2130904242};
 		public static final int[] tooltipAttrs = {2130904393, 2130904394, 2130904395, 2130904396, 2130904453, 2130904454, 2130904455};
 		public static final int[] textAppearanceAttrs = {16843958, 16844144, 16844159, 2130903641, 2130903855};
 		public static final int[] themeOverlayAttrs = {16842804, 16844159, 2130903855};
 		public static final int[] surfaceAttrs = {2130903128, 2130903278, 2130903766};
 		public static final int[] rippleAttrs = {2130903875, 2130903877, 2130904022, 2130904253, 2130904419};
 		public static final int[] cornerAttrs = {16843093, 16843097, 16843173, 2130903542, 2130903543, 2130903544, 2130903545, 2130903546, 2130903549, 2130903563, 2130903879, 2130904148};
 		public static final int[] sizeAttrs = {2130903078, 2130903128, 2130903508, 2130903687, 2130903688, 2130903695, 2130903732, 2130903733, 2130903735, 2130903738, 2130903740, 2130903741, 2130903745, 2130903746, 2130903747, 2130903759, 2130903760, 2130903761, 2130903762, 2130903770, 2130903771, 2130903774, 2130903949, 2130903951};
 		public static final int[] backgroundAttrs = {2130903290, 2130903402, 2130903541, 2130903548, 2130903550, 2130903551, 2130903667, 2130903668, 2130903743, 2130903755, 2130903953, 2130904046, 2130904051, 2130904053, 2130904132, 2130904148, 2130904159, 2130904250};
 		/**
 		 * 38 entries, at positions 0 to 37; the first four are the small values below 2130903000.
 		 */
 		public static final int[] iconAttrs = {16842931, 16842964, 16842973, 16843039, 2130903171, 2130903475, 2130903476, 2130903496, 2130903508, 2130903524, 2130903667, 2130903733, 2130903736, 2130903739, 2130903740, 2130903741, 2130903742, 2130903747, 2130903748, 2130903749, 2130903750, 2130903751, 2130903752, 2130903753, 2130903754, 2130903758, 2130903760, 2130903762, 2130903763, 2130903951, 2130904148, 2130904159, 2130904227, 2130904246, 2130904247, 2130904248, 2130904249, 2130904443};
 		public static final int[] overlayAttrs = {2130903914};
 		public static final int[] densityAttrs = {2130903958, 2130904487};
 		public static final int[] heightAttrs = {2130903726};
 		public static final int[] widthAttrs = {2130903160};
 		public static final int[] borderAttrs = {16842804, 16843039, 16843087, 16843088, 2130903128, 2130903453, 2130903455, 2130903508, 2130903644, 2130903676, 2130903851, 2130903852, 2130904022, 2130904243, 2130904244, 2130904365, 2130904417};
 		public static final int[] shadowAttrs = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130903097, 2130903098, 2130903111, 2130903118, 2130903128, 2130903280, 2130903368, 2130903454, 2130903650, 2130903667, 2130903676, 2130903702, 2130903778, 2130904103, 2130904104, 2130904133, 2130904134, 2130904135, 2130904251, 2130904261, 2130904484, 2130904496};
 		/**
 		 * Ten entries that skip 2130903420, a value found in editTextAttrs instead. Entry i equals
 		 * 2130903415 + i only up to position 4; from position 5 it is 2130903416 + i, so position
 		 * 9 holds 2130903425.
 		 */
 		public static final int[] weightAttrs = {2130903415, 2130903416, 2130903417, 2130903418, 2130903419, 2130903421, 2130903422, 2130903423, 2130903424, 2130903425};
 		public static final int[] gravityAttrs = {2130903403, 2130903404, 2130903405, 2130903406, 2130903407, 2130903408, 2130903409, 2130904148, 2130904159, 2130904243, 2130904244};
 		public static final int[] alignmentAttrs = {16843039, 16843040, 16843840, 2130903128, 2130903154, 2130903414, 2130904148, 2130904159};
 		/**
 		 * 41 entries, at positions 0 to 40, one fewer than dialogAttrs.
 		 */
 		public static final int[] animationAttrs = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487, 2130903227, 2130903665, 2130903666, 2130903769, 2130903772, 2130903959, 2130904390, 2130904391, 2130904392, 2130904397, 2130904398, 2130904399, 2130904403, 2130904404, 2130904405, 2130904406, 2130904407, 2130904411, 2130904412, 2130904413, 2130904414, 2130904448, 2130904449, 2130904450, 2130904452, 2130904456, 2130904457, 2130904458, 2130904459, 2130904460, 2130904461, 2130904462, 2130904463, 2130904465, 2130904467};
 		public static final int[] transitionAttrs = {2130904197, 2130904198, 2130904199};
 		public static final int[] textAttrs = {16843039, 2130903076, 2130903101, 2130903125, 2130903128, 2130903129, 2130903508, 2130903940, 2130904148, 2130904159};
 		public static final int[] checkableAttrs = {2130904510};
 		public static final int[] enabledAttrs = {2130904485};
 		public static final int[] visibilityAttrs = {16842754, 16842994, 16843087};
 		/**
 		 * 27 entries. The values run without a break from 2130904273 to 2130904294, then skip
 		 * 2130904295 and 2130904298. So 2130904296 sits at position 22, not at 23 as its distance
 		 * from the first value would suggest.
 		 */
 		public static final int[] colorStateAttrs = {2130904273, 2130904274, 2130904275, 2130904276, 2130904277, 2130904278, 2130904279, 2130904280, 2130904281, 2130904282, 2130904283, 2130904284, 2130904285, 2130904286, 2130904287, 2130904288, 2130904289, 2130904290, 2130904291, 2130904292, 2130904293, 2130904294, 2130904296, 2130904297, 2130904299, 2130904300, 2130904301};
 		public static final int[] orientationAttrs = {2130904373};
 		/**
 		 * 75 entries, at positions 0 to 74, which matches the range of the styleIndex values
 		 * exactly. The first seven entries are the small values; positions 7 to 17 hold 2130903176
 		 * through 2130903186 in a row, and position 74 holds 2130904260.
 		 */
 		public static final int[] inputAttrs = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903184, 2130903185, 2130903186, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430, 2130903431, 2130903434, 2130903435, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523, 2130903531, 2130903532, 2130903533, 2130903534, 2130903535, 2130903536, 2130903538, 2130903539, 2130903547, 2130903670, 2130903671, 2130903672, 2130903673, 2130903679, 2130903680, 2130903681, 2130903682, 2130903683, 2130904057, 2130904058, 2130904059, 2130904060, 2130904061, 2130904072, 2130904073, 2130904074, 2130904092, 2130904093, 2130904094, 2130904148, 2130904159, 2130904220, 2130904221, 2130904222, 2130904223, 2130904224, 2130904225, 2130904226, 2130904258, 2130904259, 2130904260};
 		public static final int[] clickableAttrs = {16842804, 2130903525, 2130903526};
 		/**
 		 * 9 entries, at positions 0 to 8. Its first value, 16842804, also opens dialogAttrs,
 		 * themeOverlayAttrs, borderAttrs, shadowAttrs and clickableAttrs, each time at position 0
 		 * because it is the smallest value in each of those arrays.
 		 */
 		public static final int[] focusAttrs = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130903128, 2130904177};
 	}
