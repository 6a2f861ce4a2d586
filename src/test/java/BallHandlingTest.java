/*
 * Drives Ball Handling through the shared Training helpers with the Training.BALL_HANDLING bot: to
 * the retry dialog, one retry, then the end and the row check.
 */
import org.junit.Test;

/** Job 6: Ball Handling is played, levels up, fails twice (one retry spent), and saves its row. */
public class BallHandlingTest {

	@Test
	public void playsLevelsUpRetriesAndSavesTheRanking() throws Exception {
		ConfirmDialogScreen game = Training.toRetryDialog(0, 13, Training.BALL_HANDLING);
		Training.retry(game);
		Training.endAndCheckRow(game, Training.BALL_HANDLING, 0);
	}
}
