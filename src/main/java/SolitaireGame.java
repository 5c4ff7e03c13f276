/**
 * Runs a solitaire game over 17 piles on top of BaseBoard: it deals from the hand into eight
 * columns, checks move counts, plays foundation moves automatically, scores hints and lays out the
 * columns. computeMove caps each move by the source run, the destination's capacity and, in
 * limited mode, board.moveLimit, then asks BaseBoard's isLegalMove for the largest legal count.
 * Every player move goes through applyMove, which plays it, runs auto-play, recomputes the limit
 * and calls refreshView; refreshView scores every legal move with scoreTarget to set the board's
 * hint and good-move flags. findBestMove scores only moves from the cursor pile, using scoreMove,
 * for handleSelect and playHint.
 */
public final class SolitaireGame extends BaseBoard {
	/**
	 * Pile indices: 0 is the hand, 1–4 the free cells, 5–8 the foundations in suit order, 9–16 the
	 * eight tableau columns. getPileKind and every index loop below depend on these ranges.
	 */
	private static final byte HAND = 0;
	private static final byte FREE_CELL_1 = 1;
	private static final byte FREE_CELL_2 = 2;
	private static final byte FREE_CELL_3 = 3;
	private static final byte FREE_CELL_4 = 4;
	private static final byte FOUNDATION_CLUB = 5;
	private static final byte FOUNDATION_DIAMOND = 6;
	private static final byte FOUNDATION_HEART = 7;
	private static final byte FOUNDATION_SPADE = 8;
	private static final byte TABLEAU_1 = 9;
	private static final byte TABLEAU_2 = 10;
	private static final byte TABLEAU_3 = 11;
	private static final byte TABLEAU_4 = 12;
	private static final byte TABLEAU_5 = 13;
	private static final byte TABLEAU_6 = 14;
	private static final byte TABLEAU_7 = 15;
	private static final byte TABLEAU_8 = 16;
	/**
	 * Kinds returned by getPileKind; the hand and any out-of-range index give -1.
	 */
	private static final byte KIND_FOUNDATION = 0;
	private static final byte KIND_FREE_CELL = 1;
	private static final byte KIND_TABLEAU = 2;
	// Cursor navigation targets for each pile
	public static final byte LINK_TABLE[][] = { { -1, -1, -1, -1 },
			{ TABLEAU_1, TABLEAU_1, FOUNDATION_SPADE, FREE_CELL_2 }, { TABLEAU_2, TABLEAU_2, FREE_CELL_1, FREE_CELL_3 },
			{ TABLEAU_3, TABLEAU_3, FREE_CELL_2, FREE_CELL_4 }, { TABLEAU_4, TABLEAU_4, FREE_CELL_3, FOUNDATION_CLUB },
			{ TABLEAU_5, TABLEAU_5, FREE_CELL_4, FOUNDATION_DIAMOND }, { TABLEAU_6, TABLEAU_6, FOUNDATION_CLUB, FOUNDATION_HEART },
			{ TABLEAU_7, TABLEAU_7, FOUNDATION_DIAMOND, FOUNDATION_SPADE }, { TABLEAU_8, TABLEAU_8, FOUNDATION_HEART, FREE_CELL_1 },
			{ FREE_CELL_1, FREE_CELL_1, TABLEAU_8, TABLEAU_2 }, { FREE_CELL_2, FREE_CELL_2, TABLEAU_1, TABLEAU_3 },
			{ FREE_CELL_3, FREE_CELL_3, TABLEAU_2, TABLEAU_4 }, { FREE_CELL_4, FREE_CELL_4, TABLEAU_3, TABLEAU_5 },
			{ FOUNDATION_CLUB, FOUNDATION_CLUB, TABLEAU_4, TABLEAU_6 }, { FOUNDATION_DIAMOND, FOUNDATION_DIAMOND, TABLEAU_5, TABLEAU_7 },
			{ FOUNDATION_HEART, FOUNDATION_HEART, TABLEAU_6, TABLEAU_8 }, { FOUNDATION_SPADE, FOUNDATION_SPADE, TABLEAU_7, TABLEAU_1 } };
	/**
	 * One row per tableau column (pile index minus TABLEAU_1), holding the y of each of 20 card
	 * slots.
	 */
	public short[][] cardPositions = new short[8][20];
	/**
	 * Set through setPileBase; layoutPiles reads only entries 0 and 1, using entry 0 as the top
	 * margin and their gap minus a card width as the vertical spacing.
	 */
	public short[] pileOffsets = new short[8];

	protected final void setPileBase(byte pileIndex, short value) {
		pileOffsets[pileIndex] = value;
	}

	protected final short getPileBase(byte pileIndex) {
		return pileOffsets[pileIndex];
	}

	protected final short getCardPosition(byte pileIndex, byte slotIndex) {
		return cardPositions[pileIndex][slotIndex];
	}

	protected final byte getFoundationBase() {
		return FOUNDATION_CLUB;
	}

	protected final byte getTableauBase() {
		return TABLEAU_1;
	}

	/**
	 * direction is 0–3. Row 0 (the hand) holds only -1, so it has no neighbours.
	 */
	protected final byte getAdjacent(byte pile, byte direction) {
		return LINK_TABLE[pile][direction];
	}

	protected final byte getMinPile() {
		return FREE_CELL_1;
	}

	/**
	 * Suit 0–3 maps to FOUNDATION_CLUB + suit; any other value gives -1.
	 */
	protected final byte getFoundationPile(byte suit) {
		switch (suit) {
		case 0:
			return FOUNDATION_CLUB;
		case 1:
			return FOUNDATION_DIAMOND;
		case 2:
			return FOUNDATION_HEART;
		case 3:
			return FOUNDATION_SPADE;
		default:
			return -1;
		}
	}

	protected final boolean isValidPile(byte candidate) {
		return true;
	}

	/**
	 * Splits each column into an ordered run, counted from the cursor's first card while each next
	 * card is one rank higher and of the other colour, and the remaining wild cards. It tries full
	 * spacing, then the run squeezed to compactStep, then, only when flag is true, the wild cards
	 * squeezed too; if nothing fits it returns false and later columns keep their old positions.
	 */
	protected final boolean layoutPiles(boolean flag) {
		short spacing = (short) ((pileOffsets[1] - pileOffsets[0]) - cardWidth);
		short firstStep = compactTopRow ? (short) cardStep : (short) cardHeight;
		short deckHeight = fullScreen ? ((short) (0)) : ((short) ImageBank.getImage(ImageBank.SLOT_THIRD).getHeight());
		short currentY = (short) (pileOffsets[0] + firstStep + spacing);
		margin = pileOffsets[0];
		// maxHeight is what remains of viewHeight below the first row, above the deck image (zero
		// height in full-screen mode) and above a bottom margin equal to pileOffsets[0].
		short maxHeight = (short) (viewHeight - deckHeight - currentY - pileOffsets[0]);

		for (byte i = 0; i < 8; i++) {
			Pile pile = getPile((byte) (TABLEAU_1 + i));
			byte wildSlots = 0;
			byte orderedRun = 0;
			if (!pile.isEmpty()) {
				PileCursor cursor = pile.cursor(board.cards);
				byte oldCard = cursor.next();
				orderedRun = 1;

				for (byte currentCard = cursor.next(); currentCard != -1; currentCard = cursor.next()) {
					if (wildSlots == 0 && Card.rank(currentCard) == Card.rank(oldCard) + 1
							&& Card.isBlack(currentCard) == Card.isRed(oldCard))
						orderedRun++;
					else
						wildSlots++;
					oldCard = currentCard;
				}
			}

			byte slotCount = (byte) (wildSlots + orderedRun);
			short fullFan;
			short topHeavyFan;
			short compressedFan;
			// Example with cardHeight 40, cardStep 12, compactStep 4, two wild cards and a run of
			// five: fullFan = 40 + 6*12 = 112, topHeavyFan = 40 + 3*12 + 3*4 = 88, compressedFan =
			// 40 + 36/2 + 3*4 = 70.
			if (orderedRun > 2) {
				fullFan = (short) (cardHeight + (((wildSlots + orderedRun) - 1) * cardStep));
				topHeavyFan = (short) (cardHeight + ((wildSlots + 1) * cardStep) + (compactStep * (orderedRun - 2)));
				compressedFan = (short) (cardHeight + (cardStep * (1 + wildSlots) / 2) + (compactStep * (orderedRun - 2)));
			} else if (orderedRun + wildSlots > 0) {
				fullFan = (short) (cardHeight + ((slotCount - 1) * cardStep));
				topHeavyFan = (short) (cardHeight + ((slotCount - 1) * cardStep));
				compressedFan = (short) (cardHeight + ((cardStep * (slotCount - 1)) / 2));
			} else {
				fullFan = 0;
				topHeavyFan = 0;
				compressedFan = 0;
			}

			short wildStepDown = (short) cardStep;
			short runStep = (short) cardStep;

			if (fullFan > maxHeight) {
				if (topHeavyFan <= maxHeight && orderedRun > 2) {
					// Spreads the spare height over the run's compact steps: with maxHeight 100 in
					// the example above, extraSlack is 12 and runStep becomes 4 + 12/3 = 8.
					short extraSlack = (short) (maxHeight - topHeavyFan);
					runStep = (short) (compactStep + (extraSlack / (orderedRun - 2)));
				} else if ((topHeavyFan - cardHeight + cardStep) <= maxHeight) {
					runStep = (short) compactStep;
				} else if (!flag) {
					return false;
				} else if ((compressedFan - cardHeight + cardStep) > maxHeight) {
					return false;
				} else {
					runStep = (short) compactStep;
					// Wild cards get half a cardStep plus an equal share of the height left over
					// after the compressed fan; wildSlots + 2 is never zero.
					wildStepDown = (short) (cardStep / 2
							+ ((maxHeight - compressedFan + cardHeight - cardStep) / (wildSlots + 2)));
				}
			}

			if (slotCount > 20) {
				// More than 20 cards cannot be laid out: the column keeps its old positions.
			} else if (slotCount <= 0) {
				cardPositions[i][0] = currentY;
			} else {
				short runningY = currentY;
				for (byte wildIndex = 0; wildIndex < wildSlots; wildIndex++) {
					cardPositions[i][wildIndex] = runningY;
					runningY = (short) (runningY + wildStepDown);
				}
				if (orderedRun > 0) {
					cardPositions[i][wildSlots] = runningY;
					runningY = (short) (runningY + wildStepDown);
				}
				// Fills every slot up to 19, not only those holding cards, so a column that grows
				// still has positions.
				for (byte orderIndex = 1; wildSlots + orderIndex < 20; orderIndex++) {
					cardPositions[i][wildSlots + orderIndex] = runningY;
					runningY = (short) (runningY + runStep);
				}
			}
		}
		return true;
	}

	public final void startGame(GameBoard board, short width, short height) {
		gameType = 2;
		pileCount = 17;
		cursorPile = TABLEAU_1;
		backgroundColor = 7667840;
		super.setupGame(board, width, height, new short[1], new short[1], (byte) 8);
	}

	/**
	 * Returns the largest count, capped by the source run, the destination's capacity and the move
	 * limit, that isLegalMove accepts. Returns 0 for the same pile or when nothing fits.
	 */
	public final byte computeMove(byte startPile, byte destPile) {
		if (startPile == destPile)
			return 0;
		byte movable = availableCount(startPile);
		byte avail = acceptCount(destPile);
		if (movable > avail)
			movable = avail;
		if (!board.unlimitedMoves) {
			if (movable > board.moveLimit)
				movable = board.moveLimit;
		}
		// Counts down so the first legal count is the largest: with a 5-card run, room for 3 and a
		// limit of 2 it tries 2, then 1.
		for (byte count = movable; count >= 1; count--) {
			if (super.isLegalMove(startPile, destPile, count))
				return count;
		}
		return 0;
	}

	/**
	 * Auto-play runs on the board after the player's move, the limit is then taken from the cells
	 * and columns left after auto-play, and refreshView scores that final board.
	 */
	public final void applyMove(byte startPile, byte destPile, byte count, boolean flag) {
		Move move = new Move(startPile, destPile, count, flag);
		super.playMove(move, true);
		runAutoPlay();
		if (!board.unlimitedMoves)
			updateLimit();
		refreshView();
	}

	public final byte getPileKind(byte index) {
		if (index >= FREE_CELL_1 && index <= FREE_CELL_4)
			return KIND_FREE_CELL;
		if (index >= FOUNDATION_CLUB && index <= FOUNDATION_SPADE)
			return KIND_FOUNDATION;
		return (index < TABLEAU_1 || index > TABLEAU_8) ? ((byte) -1) : KIND_TABLEAU;
	}

	/**
	 * Tableau columns are tried before free cells, and the first source findFoundationMove accepts
	 * wins. tops is refilled on each call, so each runAutoPlay pass sees the board after the
	 * previous move.
	 */
	public final boolean findAutoMove(Move outMove) {
		byte[] tops = new byte[4];
		getNextRanks(tops);
		for (byte i = 0; i < 8; i++) {
			byte dest = findFoundationMove((byte) (TABLEAU_1 + i), tops);
			if (dest != -1) {
				outMove.from = (byte) (TABLEAU_1 + i);
				outMove.to = dest;
				outMove.count = -1;
				return true;
			}
		}
		for (byte i = 0; i < 4; i++) {
			byte dest = findFoundationMove((byte) (FREE_CELL_1 + i), tops);
			if (dest != -1) {
				outMove.from = (byte) (FREE_CELL_1 + i);
				outMove.to = dest;
				outMove.count = -1;
				return true;
			}
		}
		return false;
	}

	public final void runAutoPlay() {
		if (Settings.getValue(7) == 1)
			return;
		int moveNumber = 0;
		Move hint = new Move();
		while (findAutoMove(hint)) {
			moveNumber++;
			// The sound plays once per auto-play run, on its fourth move.
			if (moveNumber == 4)
				SoundEffects.playSound(SoundEffects.SOUND_AUTO);
			super.playMove(hint, false);
		}
	}

	public final void newGame() {
		board.roundEnded = false;
		board.roundWon = false;
		// Card i goes to column 9 + i % 8, so columns 9–12 receive seven cards and columns 13–16
		// six.
		for (byte i = 0; i < 52; i++) {
			byte pileIndex = (byte) (TABLEAU_1 + i % 8);
			board.moveCards((byte) 0, pileIndex, (byte) -1, true);
		}
		selectedPile = -1;
		updateEnabledPiles();
		refreshView();
		board.beginRound();
		// 5 is what updateLimit gives for four empty cells and no empty column: (4 + 1) << 0.
		board.moveLimit = (byte) 5;
		board.unlimitedMoves = (Settings.getValue(9) == 1);
		// Runs again because computeMove, which refreshView calls, reads moveLimit and
		// unlimitedMoves, and both were just set.
		refreshView();
	}

	public final boolean noMovesLeft() {
		for (byte sourcePile = 1; sourcePile < 17; sourcePile++) {
			for (byte destPile = 1; destPile < 17; destPile++) {
				if (computeMove(sourcePile, destPile) != 0)
					return false;
			}
		}
		return true;
	}

	public final boolean canFinish() {
		if (!board.goodMoveAvailable && board.stallCount >= 3)
			return true;
		return false;
	}

	/**
	 * Works in two presses: the first selects a non-empty, non-foundation pile under the cursor,
	 * the second tries to move from it to the cursor pile. The selection is cleared after the
	 * second press whether or not a move was made.
	 */
	public final void handleSelect() {
		if (selectedPile == -1) {
			if (!board.piles[cursorPile].isEmpty() && getPileKind(cursorPile) != KIND_FOUNDATION) {
				// A face-down top card is turned up instead of being selected, and the press ends
				// there.
				if (!board.cards[board.piles[cursorPile].topCard()].faceUp) {
					board.cards[board.piles[cursorPile].topCard()].faceUp = true;
					return;
				}
				selectedPile = cursorPile;
				if (hintsEnabled()) {
					Move bestMove = findBestMove();
					if (bestMove.to != -1) {
						suggestedSource = bestMove.from;
						suggestedDest = bestMove.to;
					}
				}
				updateEnabledPiles();
				return;
			}
		} else {
			// Pressing on any foundation retargets the move to the foundation of the selected
			// card's suit.
			if (getPileKind(cursorPile) == KIND_FOUNDATION) {
				byte cardIndex = getPile(selectedPile).topCard();
				if (getCard(cardIndex).faceUp) {
					switch (Card.suit(cardIndex)) {
					case 0:
						cursorPile = FOUNDATION_CLUB;
						break;
					case 1:
						cursorPile = FOUNDATION_DIAMOND;
						break;
					case 2:
						cursorPile = FOUNDATION_HEART;
						break;
					case 3:
						cursorPile = FOUNDATION_SPADE;
						break;
					default:
						break;
					}
				}
			}
			byte moveCount = computeMove(selectedPile, cursorPile);
			if (moveCount > 0) {
				applyMove(selectedPile, cursorPile, moveCount, true);
				SoundEffects.playSound(SoundEffects.SOUND_MOVE);
			}
			selectedPile = -1;
			updateEnabledPiles();
		}
	}

	public final void playHint() {
		Move bestMove;
		if ((bestMove = findBestMove()).to == -1)
			return;
		applyMove(bestMove.from, bestMove.to, bestMove.count, bestMove.record);
		SoundEffects.playSound(SoundEffects.SOUND_MOVE);
		selectedPile = -1;
		updateEnabledPiles();
		refreshView();
	}

	/**
	 * Priority of a single move for findBestMove; higher wins. sourceSize receives the pile's
	 * total card count, sourceRunLength its run length, and occupiedCells the number of occupied free
	 * cells.
	 */
	public final int scoreMove(byte source, byte destination, byte movedCount, byte sourceSize, byte sourceRunLength,
			byte occupiedCells, byte[] foundationTops) {
		// Fixed priorities, higher first: from a free cell, 13 for a card its foundation needs
		// next, down to 9 for another free cell; from a column, 8 for a needed foundation card,
		// down to 0 for moving a whole column into an empty one.
		switch (getPileKind(source)) {
		case KIND_FREE_CELL:
			switch (getPileKind(destination)) {
			case KIND_FREE_CELL:
				return 9;
			case KIND_TABLEAU:
				if (getPile(destination).isEmpty())
					return 11;
				return 12;
			case KIND_FOUNDATION:
				byte cardIndex = getPile(source).topCard();
				byte suit = Card.suit(cardIndex);
				byte rank = Card.rank(cardIndex);
				if (destination == FOUNDATION_CLUB + suit) {
					if (rank == foundationTops[suit])
						return 13;
					else
						return 10;
				}
				return 10;
			default:
				return -1;
			}
		case KIND_TABLEAU:
			switch (getPileKind(destination)) {
			case KIND_FREE_CELL:
				return 3;
			// With three occupied cells one is open, so moving two cards, fewer than the run, into
			// an empty column scores 2, while moving one scores 4.
			case KIND_TABLEAU:
				if (getPile(destination).isEmpty() && movedCount == sourceSize)
					return 0;
				else if (movedCount == sourceRunLength) {
					if (getPile(destination).isEmpty())
						return 6;
					else
						return 7;
				} else if (getPile(destination).isEmpty()) {
					// 4 - occupiedCells is the number of free cells still open.
					if (movedCount > 4 - occupiedCells)
						return 2;
					else
						return 4;
				} else
					return 5;
			case KIND_FOUNDATION:
				byte cardIndex = getPile(source).topCard();
				byte suit = Card.suit(cardIndex);
				byte rank = Card.rank(cardIndex);
				if (destination == FOUNDATION_CLUB + suit) {
					if (rank == foundationTops[suit])
						return 8;
					else
						return 1;
				}
				return 1;
			default:
				return -1;
			}
		default:
			return -1;
		}
	}

	/**
	 * A free cell offers at most one card. For a column it counts from the cursor's first card
	 * while each next card is one rank higher and of the other colour: ranks 4, 5, 6, 8 in
	 * alternating colours give 3.
	 */
	public final byte availableCount(byte pileIndex) {
		Pile pile = board.piles[pileIndex];
		switch (getPileKind(pileIndex)) {
		case KIND_FOUNDATION:
			return 0;
		case KIND_FREE_CELL:
			if (pile.isEmpty())
				return 0;
			return 1;
		case KIND_TABLEAU:
			if (pile.isEmpty()) {
				return 0;
			} else if (pile.countCards(board.cards, (byte) 2) == 1) {
				return 1;
			} else {
				byte count = 0;
				PileCursor cursor = pile.cursor(board.cards);
				byte currentCard = cursor.next();
				boolean swapFlag;
				byte rank;
				do {
					count = (byte) (count + 1);
					swapFlag = Card.isRed(currentCard);
					rank = Card.rank(currentCard);
				} while ((currentCard = cursor.next()) != -1 && Card.rank(currentCard) == rank + 1
						&& Card.isBlack(currentCard) == swapFlag);
				return count;
			}
		default:
			return 0;
		}
	}

	/**
	 * Scores every legal source and destination pair on the board with scoreTarget and keeps the
	 * highest as the board hint; ties keep the pair found first.
	 */
	public final void refreshView() {
		// Cleared first, so a board with no legal move keeps both false.
		board.goodMoveAvailable = false;
		board.hintAvailable = false;
		byte bestSource = 0;
		byte bestDest = 0;
		int moveValue = -1000;
		boolean foundMove = false;
		byte[] foundationTops = new byte[4];
		byte[] foundationPiles = new byte[4];
		byte[] pileSize = new byte[17];
		byte[] pileRunLength = new byte[17];
		byte[] pileRunEnd = new byte[17];
		byte[] pileSplitCard = new byte[17];
		byte[] pileTopCard = new byte[17];
		getNextRanks(foundationTops);
		// Starts at 4 and loses one per empty cell, so it holds the number of occupied free cells.
		byte cellSlots = 4;
		for (byte cellIndex = 0; cellIndex < 4; cellIndex++) {
			if (getPile((byte) (FREE_CELL_1 + cellIndex)).isEmpty())
				cellSlots--;
		}
		// From each pile's cursor order: pileTopCard is the first card (-1 if empty),
		// pileRunLength the length of the leading run, pileRunEnd its last card and pileSplitCard
		// the card that breaks it (-1 when the whole pile is one run). foundationPiles[suit]
		// records the pile holding that suit's next needed card.
		for (byte i = 0; i < pileCount; i++) {
			PileCursor cursor = getPile(i).cursor(board.cards);
			byte prevCard = -1;
			byte currCard = cursor.next();
			byte pileSizeDetected = 0;
			pileTopCard[i] = currCard;
			boolean contiguous = true;
			while (currCard != -1) {
				pileSizeDetected = (byte) (pileSizeDetected + 1);
				if (contiguous && prevCard != -1 && (Card.isRed(currCard) != Card.isBlack(prevCard)
						|| Card.rank(currCard) != Card.rank(prevCard) + 1)) {
					contiguous = false;
					pileRunLength[i] = (byte) (pileSizeDetected - 1);
					pileRunEnd[i] = prevCard;
					pileSplitCard[i] = currCard;
				}
				if (Card.rank(currCard) == foundationTops[Card.suit(currCard)])
					foundationPiles[Card.suit(currCard)] = i;
				prevCard = currCard;
				currCard = cursor.next();
			}
			if (contiguous) {
				pileRunLength[i] = pileSizeDetected;
				pileRunEnd[i] = prevCard;
				pileSplitCard[i] = -1;
			}
			pileSize[i] = pileSizeDetected;
		}
		for (byte sourcePile = 0; sourcePile < pileCount; sourcePile++) {
			if (!board.piles[sourcePile].isEmpty() && getPileKind(sourcePile) != KIND_FOUNDATION) {
				for (byte destPile = 0; destPile < pileCount; destPile++) {
					byte candidate = computeMove(sourcePile, destPile);
					if (candidate == 0)
						continue;
					int score = scoreTarget(sourcePile, destPile, (byte) Math.abs(candidate), foundationTops,
							foundationPiles, pileSize, pileRunLength, pileRunEnd, pileSplitCard, pileTopCard,
							cellSlots);
					if (score > moveValue) {
						moveValue = score;
						foundMove = true;
						bestSource = sourcePile;
						bestDest = destPile;
					}
				}
			}
		}
		if (!foundMove)
			return;
		board.hintAvailable = true;
		board.hintSource = bestSource;
		board.hintDest = bestDest;
		// A best score of 50 or more counts as a good move. canFinish relies on this.
		if (moveValue >= 50)
			board.goodMoveAvailable = true;
	}

	/**
	 * cellSlots is the number of occupied cells. Tableau sources gain for moving a whole run, for
	 * freeing a needed foundation card and for each column the exposed card could join. Example: a
	 * free-cell card its foundation needs, with two cells occupied, scores 18*2 + 10 + 1024 =
	 * 1070, far above the 50 that marks a good move.
	 */
	public final int scoreTarget(byte source, byte destination, byte movedCount, byte[] foundationTops,
			byte[] foundationPiles, byte[] pileSize, byte[] pileRunLength, byte[] pileRunEnd, byte[] pileSplitCard,
			byte[] pileTopCard, byte cellSlots) {
		int score = 0;
		switch (getPileKind(source)) {
		case KIND_FREE_CELL:
			score += 18 * cellSlots;
			break;
		case KIND_TABLEAU:
			byte nextCardIndex = 0;
			// A whole-run move exposes the split card directly; otherwise the loop walks past the
			// moved cards to the first card left behind.
			if (movedCount == pileRunLength[source]) {
				score += 24;
				nextCardIndex = pileSplitCard[source];
			} else {
				PileCursor cursor = getPile(source).cursor(board.cards);
				byte currentCard = cursor.next();
				for (byte traversed = 0; traversed < movedCount && currentCard != -1; traversed++) {
					currentCard = cursor.next();
				}
				nextCardIndex = currentCard;
			}
			for (byte suitIndex = 0; suitIndex < 4; suitIndex++) {
				if (source == foundationPiles[suitIndex]) {
					score += 12;
					if (Card.suit(nextCardIndex) == suitIndex && Card.rank(nextCardIndex) == foundationTops[suitIndex]) {
						score += 40;
					}
				}
			}
			// A column emptied by the move earns 20 per occupied cell, less 5 when the pile's
			// bottom card has rank 12.
			if (nextCardIndex == -1) {
				score += 20 * cellSlots;
				if (Card.rank(getPile(source).bottomCard()) == 12)
					score -= 5;
				break;
			}
			byte exposedRank = Card.rank(nextCardIndex);
			boolean exposedRed = Card.isRed(nextCardIndex);
			// For each column, +10 when the exposed card fits onto its first card (one rank lower,
			// other colour) and +30 when it sits one rank above its run end with the other colour.
			for (byte targetIndex = TABLEAU_1; targetIndex < 17; targetIndex++) {
				if (pileTopCard[targetIndex] != -1
						&& exposedRank == Card.rank(pileTopCard[targetIndex]) - 1 && exposedRed != Card.isRed(pileTopCard[targetIndex]))
					score += 10;
				if (pileRunEnd[targetIndex] != -1 && exposedRank == Card.rank(pileRunEnd[targetIndex]) + 1
						&& exposedRed != Card.isRed(pileRunEnd[targetIndex]))
					score += 30;
			}
			break;
		}
		switch (getPileKind(destination)) {
		case KIND_FREE_CELL:
			score -= 18 * cellSlots;
			break;
		case KIND_TABLEAU:
			// A non-empty column loses 12 for each needed foundation card it holds; an empty one
			// loses 20 per occupied cell and wins 5 back when the last moved card, reached after
			// movedCount-1 steps, has rank 12.
			if (pileSize[destination] != 0) {
				for (byte suitIndex = 0; suitIndex < 4; suitIndex++) {
					if (destination == foundationPiles[suitIndex]) {
						score -= 12;
					}
				}
			} else {
				score -= 20 * cellSlots;
				PileCursor cursor = getPile(source).cursor(board.cards);
				byte currentCard = cursor.next();
				for (byte traversed = 1; traversed < movedCount && currentCard != -1; traversed++) {
					currentCard = cursor.next();
				}
				if (Card.rank(currentCard) == 12)
					score += 5;
			}
			break;
		case KIND_FOUNDATION:
			score += 10;
			if (Card.rank(pileTopCard[source]) == foundationTops[Card.suit(pileTopCard[source])])
				score += 1024;
			break;
		}
		return score;
	}

	/**
	 * Only foundation moves score: ranks 0–11 give rank+1 and rank 12 gives 15, doubled when moves
	 * are limited, so rank 12 in limited mode gives 30.
	 */
	public final short computeScoreDelta(byte cardIndex, byte from, byte to, boolean record) {
		short score = 0;

		if (getPileKind(to) == KIND_FOUNDATION) {
			short foundationValue = 0;
			switch (Card.rank(cardIndex)) {
			case 0:
				foundationValue = 1;
				break;
			case 1:
				foundationValue = 2;
				break;
			case 2:
				foundationValue = 3;
				break;
			case 3:
				foundationValue = 4;
				break;
			case 4:
				foundationValue = 5;
				break;
			case 5:
				foundationValue = 6;
				break;
			case 6:
				foundationValue = 7;
				break;
			case 7:
				foundationValue = 8;
				break;
			case 8:
				foundationValue = 9;
				break;
			case 9:
				foundationValue = 10;
				break;
			case 10:
				foundationValue = 11;
				break;
			case 11:
				foundationValue = 12;
				break;
			case 12:
				foundationValue = 15;
				break;
			}
			if (!board.unlimitedMoves) {
				foundationValue = (short) (2 * foundationValue);
			}
			score = foundationValue;
		}

		return score;
	}

	public final String getResultText() {
		String outcome;
		if (isWon()) {
			outcome = "YOU WIN";
		} else
			outcome = "GAME OVER";
		return new StringBuffer().append(outcome).append("\\n\\nYou Earned\\n").append(getFinalScore()).append(" Chips").toString();
	}

	/**
	 * Searches moves from the cursor pile only. A previous suggestion for this pile is reused
	 * while it is still legal; otherwise each destination 1–16 is scored with scoreMove and the
	 * highest, first on ties, wins. An empty pile or no legal move gives new Move(), which callers
	 * treat as no move when its to is -1.
	 */
	private Move findBestMove() {
		if (!board.piles[cursorPile].isEmpty()) {
			byte startPile = cursorPile;
			Move bestMove = new Move();
			boolean found = false;
			// Prefer the previously suggested destination for this pile
			if (suggestedDest != -1 && startPile == suggestedSource) {
				byte destPile = suggestedDest;
				byte movableCount;
				if ((movableCount = computeMove(startPile, destPile)) != 0) {
					found = true;
					bestMove = new Move(startPile, destPile, movableCount, true);
				}
			}
			if (!found) {
				byte[] nextRanks = new byte[4];
				byte sourceSize = getPile(startPile).countCards(board.cards, (byte) -1);
				byte sourceRunLength = availableCount(startPile);
				int moveValue = -1;
				byte cellSlots = 4;
				for (byte cellIndex = 0; cellIndex < 4; cellIndex++) {
					if (getPile((byte) (FREE_CELL_1 + cellIndex)).isEmpty())
						cellSlots--;
				}
				getNextRanks(nextRanks);
				for (byte destPile = 1; destPile < 17; destPile++) {
					byte movedCount;
					if (destPile == startPile || (movedCount = computeMove(startPile, destPile)) == 0)
						continue;
					int score = scoreMove(startPile, destPile, (byte) Math.abs(movedCount), sourceSize,
							sourceRunLength, cellSlots, nextRanks);
					if (score > moveValue) {
						moveValue = score;
						found = true;
						bestMove = new Move(startPile, destPile, movedCount, true);
					}
				}
			}
			if (found)
				return new Move(bestMove.from, bestMove.to, bestMove.count, bestMove.record);
		}
		return new Move();
	}

	// Limits how many cards may move at once, based on empty cells and empty columns
	private void updateLimit() {
		byte emptyCells = 0;
		byte emptyColumns = 0;
		for (byte i = 1; i < 5; i++) {
			if (getPile(i).isEmpty())
				emptyCells++;
		}
		for (byte i = 9; i < 17; i++) {
			if (getPile(i).isEmpty())
				emptyColumns++;
		}
		// Empty cells plus one, doubled for each empty column beyond the first: two empty cells
		// and three empty columns give 3 << 2 = 12.
		board.moveLimit = (byte) ((emptyCells + 1) << (emptyColumns > 0 ? emptyColumns - 1 : 0));
	}

	/**
	 * With nothing selected, every non-empty, non-foundation pile is enabled and 999 keeps
	 * navigation on. With a selection, only that pile and its legal destinations are enabled,
	 * never the hand, so navigation stays on only when at least one destination is enabled.
	 */
	public final void updateEnabledPiles() {
		short movableCount = 0;
		if (selectedPile == -1) {
			movableCount = 999;
			for (byte i = 0; i < 17; i++) {
				enabledPiles[i] = (!getPile(i).isEmpty() && getPileKind(i) != KIND_FOUNDATION);
			}
		} else {
			for (byte i = 0; i < 17; i++) {
				enabledPiles[i] = ((i == selectedPile || computeMove(selectedPile, i) != 0) && i != HAND);
				if (enabledPiles[i])
					movableCount = (short) (movableCount + 1);
			}
		}
		setNavigable(movableCount > 1);
	}
}
