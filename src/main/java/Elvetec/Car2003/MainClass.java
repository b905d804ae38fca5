package Elvetec.Car2003;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that the phone starts: it loads what RaceCanvas draws and plays, and runs the menu
 * screens, the options and the record table.
 */
public class MainClass
	extends MIDlet
	implements GameConstants, CommandListener{

	public static MainClass instance;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static String playerNames[] = new String[2];

	/**
	 * The record table, lowest total first. An empty place has no name and a total that every
	 * championship beats.
	 */
	public static short recordSeconds[] = new short[3];
	public static byte recordTenths[] = new byte[3];
	public static String recordNames[] = new String[3];

	// Commands in the order of buttonLabels: Back, Ok, Clear, Exit, Select
	final Command commands[] = new Command[5];
	// Screen opened by each entry of mainMenuItems
	private final static byte menuScreens[] = {0,1,2,4,3};
	private final static String resourceRoot = "/Elvetec/Car2003/";
	private Display display;
	private Screen screen;   // menu screen on show
	private byte screenIndex;   // its number, as showScreen takes it
	private String recordText;   // New Record lines, made by startRecordEntry

	public MainClass(){
		instance = this;
		final int types[] = {Command.BACK, Command.OK, Command.SCREEN, Command.EXIT, Command.OK};
		for (int i = 0; i < 5; i++)
			commands[i] = new Command(buttonLabels[i], types[i], 1);
		clearRecords();
	}

	protected void startApp() throws MIDletStateChangeException{
		// A MIDlet that was paused and starts again goes on where it was.
		if (RaceCanvas.car != null)
			return;
		try{
			readShorts("Images/palette.bin", RaceCanvas.palette);
			readShorts("Maps/tiles.bin", RaceCanvas.tileData);
			readShorts("Images/sprites.bin", RaceCanvas.spritePixels);
			cut(image("tiles"), RaceCanvas.tileImages, 6);
			cut(image("cars"), RaceCanvas.carImages, 12);
			cut(image("wheels"), RaceCanvas.wheelImages, 12);
			cut(image("digits"), RaceCanvas.digitImages, 4);
			cut(image("timedigits"), RaceCanvas.timeDigitImages, 5);
			RaceCanvas.flagImage = image("flag");
			RaceCanvas.unitImage = image("unit");
			RaceCanvas.borderTop = image("bordertop");
			RaceCanvas.borderSide = image("borderside");
			RaceCanvas.startSound = sound("start");
			RaceCanvas.introSound = sound("intro");
			RaceCanvas.goSound = sound("go");
			RaceCanvas.warningSound = sound("warning");
		}catch(IOException e){
			throw new MIDletStateChangeException(e.toString());
		}
		RaceCanvas.stageSeconds = new byte[2];
		RaceCanvas.stageThousandths = new short[2];
		RaceCanvas.totalSeconds = new short[2];
		RaceCanvas.totalTenths = new byte[2];
		RaceCanvas.recordPlaces = new byte[2];
		RaceCanvas.car = new Car();
		RaceCanvas.timer = screenFrames[0];
		display = Display.getDisplay(this);
		display.setCurrent(new RaceCanvas());
	}

	protected void pauseApp(){
	}

	protected void destroyApp(boolean unconditional){
	}

	private InputStream open(String name){
		return getClass().getResourceAsStream(resourceRoot + name);
	}

	private void readShorts(String name, short dest[]) throws IOException{
		DataInputStream in = new DataInputStream(open(name));
		for (int i = 0; i < dest.length; i++)
			dest[i] = in.readShort();
		in.close();
	}

	private Image image(String name) throws IOException{
		return Image.createImage(resourceRoot + "Images/" + name + ".png");
	}

	/**
	 * Cuts a strip of images of the given width, laid side by side, into dest.
	 */
	private static void cut(Image strip, Image dest[], int width){
		for (int i = 0; i < dest.length; i++)
			dest[i] = Image.createImage(strip, i * width, 0, width, strip.getHeight(), 0);
	}

	private Sound sound(String name) throws IOException{
		InputStream in = open("Sounds/" + name + ".ott");
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read())
			data.write(b);
		in.close();
		// 1 is the tone format of the Nokia Sound
		return new Sound(data.toByteArray(), 1);
	}

	/**
	 * Fills buffer with rows blocks of length bytes each, read from the stream.
	 */
	public static void readBytes(byte buffer[], InputStream in, int rows, int length) throws IOException{
		int total = rows * length;
		for (int done = 0; done < total; ){
			int read = in.read(buffer, done, total - done);
			if (read < 0)
				throw new EOFException();
			done += read;
		}
	}

	/**
	 * Reads stage stage's map into RaceCanvas.trackMap. A map is 168 lines of 24 characters, and
	 * each character is the block number that stands there.
	 */
	public void loadStage(byte stage){
		try{
			InputStream in = open("Maps/stage" + stage + ".txt");
			for (int row = 0; row < 168; row++){
				readBytes(RaceCanvas.lineBuffer, in, 1, 25);
				System.arraycopy(RaceCanvas.lineBuffer, 0, RaceCanvas.trackMap, row * 24, 24);
			}
			in.close();
		}catch(IOException e){
			throw new RuntimeException(e.toString());
		}
	}

	private static void clearRecords(){
		for (int i = 0; i < 3; i++){
			recordSeconds[i] = Short.MAX_VALUE;
			recordTenths[i] = 9;
			recordNames[i] = null;
		}
	}

	/**
	 * A row of the record table, timed as RaceCanvas shows times: m'ss''t.
	 */
	private static String recordRow(int place){
		if (recordNames[place] == null)
			return prefixLabels[place] + prefixLabels[3] + prefixLabels[4];
		int whole = recordSeconds[place];
		return prefixLabels[place] + recordNames[place] + " " + whole / 60 + "'"
				+ (whole % 60 < 10 ? "0" : "") + whole % 60 + "''" + recordTenths[place];
	}

	/**
	 * Makes the New Record lines for each player from player on that the last championship put
	 * into the record table.
	 */
	public void startRecordEntry(int player){
		recordText = "";
		for (int i = player; i < RaceCanvas.playerCount; i++)
			if (RaceCanvas.recordPlaces[i] != 0)
				recordText += recordRow(RaceCanvas.recordPlaces[i] - 1) + "\n";
	}

	/**
	 * Shows screen n: 0 to 5 in the order of menuLabels, 6 the main menu.
	 */
	public void showScreen(byte n){
		if (n == 6){
			screen = new List(null, List.IMPLICIT, mainMenuItems, null);
			((List) screen).setSelectCommand(commands[4]);
			screen.addCommand(commands[3]);
		}else{
			Form form = new Form(menuLabels[n]);
			if (n == 0)
				form.append(new TextField(namePrompt, defaultDriverName, 12, TextField.ANY));
			else if (n == 1){
				form.append(new TextField(prefixLabels[5], prefixLabels[5], 12, TextField.ANY));
				form.append(new TextField(prefixLabels[6], prefixLabels[6], 12, TextField.ANY));
			}else if (n == 2)
				form.append(helpText);
			else if (n == 3){
				ChoiceGroup options = new ChoiceGroup(null, Choice.MULTIPLE, optionLabels, null);
				options.setSelectedIndex(0, soundEnabled);
				options.setSelectedIndex(1, vibrationEnabled);
				form.append(options);
			}else if (n == 4){
				for (int i = 0; i < 3; i++)
					form.append(recordRow(i) + "\n");
				form.addCommand(commands[2]);
			}else
				form.append(recordText);
			form.addCommand(commands[n < 2 || n == 5 ? 1 : 0]);
			if (n < 2)
				form.addCommand(commands[0]);
			screen = form;
		}
		screenIndex = n;
		screen.setCommandListener(this);
		display.setCurrent(screen);
	}

	public void commandAction(Command c, Displayable d){
		if (c == commands[3]){
			destroyApp(true);
			notifyDestroyed();
		}else if (c == commands[4])
			showScreen(menuScreens[((List) d).getSelectedIndex()]);
		else if (c == commands[2]){
			clearRecords();
			showScreen((byte) 4);
		}else if (c == commands[1] && screenIndex < 2){
			// Ok on a name screen starts the championship for one or two players.
			Form form = (Form) screen;
			for (int i = 0; i < form.size(); i++)
				playerNames[i] = ((TextField) form.get(i)).getString();
			RaceCanvas.playerCount = (byte) form.size();
			display.setCurrent(new RaceCanvas());
		}else{
			if (screenIndex == 3){
				ChoiceGroup options = (ChoiceGroup) ((Form) screen).get(0);
				soundEnabled = options.isSelected(0);
				vibrationEnabled = options.isSelected(1);
			}
			showScreen((byte) 6);
		}
	}
}
