/*
 * Adds nothing to BaseActivity; its subclasses get exactly BaseActivity's behaviour.
 */
package renvania.musicplayer;

public class BaseMusicActivity extends BaseActivity {
}
