/*
 * Shows the progress of a batch of signature tasks in a fixed 584 by 450 panel with absolute
 * positions: total and done counts, average seconds per step, elapsed and remaining time, one
 * progress bar per task and an optional list of remote certificate choices. addTask creates each
 * bar together with a SignatureTask that reports back through showMessage, advance,
 * checkCompletion and setTaskList. reset zeroes the counters and shows the panel before a run.
 * close hides it, drops the tasks and their bars and notifies the controller.
 */
package seltato;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProgressPanel extends JPanel {
    
    private ProgressController controller;
    private String timeUnit;
    /**
     * Number of steps expected in the run; reset displays it and advance uses it for the remaining
     * time.
     */
    private int total;
    /**
     * Count of advance calls since the last reset.
     */
    private int done;
    private LinkedList<SignatureTask> tasks=new LinkedList<SignatureTask>();
    /**
     * Set on the first advance after a reset, so the timings cover only the intervals between
     * later steps.
     */
    private long startTime;

    private JScrollPane taskScroll;
    private JLabel listHeader=new JLabel();
    private JList<RemoteCertChoice> taskList=new JList<RemoteCertChoice>();
    private JLabel headerLabel=new JLabel();
    private JLabel taskCountLabel=new JLabel();
    private JLabel totalLabel=new JLabel();
    private JLabel doneLabel=new JLabel();
    private JLabel averageLabel= new JLabel();
    private JLabel statusValue=new JLabel();
    private JLabel totalValue=new JLabel();
    private JLabel doneValue=new JLabel();
    private JLabel averageValue=new JLabel();
    private JLabel elapsedValue=new JLabel();
    private JLabel elapsedLabel=new JLabel();
    private ImageLabel progressImage;
    private JLabel remainingLabel=new JLabel();
    private JLabel remainingValue=new JLabel();

    
    /**
     * Name labels sit at x 15 or 30 and their values at x 290, in rows 17 pixels apart starting at
     * y 38. The value labels other than the status stay empty until reset or advance fills them.
     */
    public ProgressPanel(ProgressController controller,ProcessingContext pc,
	Color bg,int total) 
    {
	this.total=total;
	this.controller=controller;
	timeUnit=translate(10340009); 
	setBackground(bg);
	setLayout(null);
	setMinimumSize(new Dimension(584,450));
	setPreferredSize(new Dimension(584,450));
	setMaximumSize(new Dimension(584,450));
	ButtonFactory buttonFactory=controller.getOwnerFrame().getApplication().getButtonFactory();
	Font labelFont=buttonFactory.scaleFont(new Font("Dialog",Font.PLAIN,12));
	setLayout(null);
	progressImage=buttonFactory.createProgressImage("gfx/h_signprogress.gif",
	     translate(10340000),191,584+63,36);
	progressImage.setLocation(0,0);
	progressImage.setFont(labelFont);
	add(progressImage);
	add(headerLabel);
	headerLabel.setFont(labelFont);
	headerLabel.setBounds(15,38,136,17);
	add(statusValue);
	statusValue.setFont(labelFont);
	statusValue.setBounds(290,38,136,17);
	add(taskCountLabel);
	taskCountLabel.setFont(labelFont);
	taskCountLabel.setBounds(15,55,400,17);
	add(totalLabel);
	totalLabel.setFont(labelFont);
	totalLabel.setBounds(30,72,250,17);
	add(totalValue);
	totalValue.setBounds(290,72,136,17);
	totalValue.setFont(labelFont);
	add(doneLabel);
	doneLabel.setFont(labelFont);
	doneLabel.setBounds(30,89,250,17);
	add(doneValue);
	doneValue.setBounds(290,89,136,17);
	doneValue.setFont(labelFont);
	add(averageLabel);
	averageLabel.setFont(labelFont);
	averageLabel.setBounds(30,106,250,17);
	add(averageValue);
	averageValue.setBounds(290,106,136,17);
	averageValue.setFont(labelFont);
	add(elapsedLabel);
	elapsedLabel.setFont(labelFont);
	elapsedLabel.setBounds(30,123,250,17);
	add(elapsedValue);
	elapsedValue.setBounds(290,123,136,17);
	elapsedValue.setFont(labelFont);
	add(remainingLabel);
	remainingLabel.setBounds(30,140,250,17);
	remainingLabel.setFont(labelFont);
	add(remainingValue);
	remainingValue.setBounds(290,140,170,17);
	remainingValue.setFont(labelFont);
	add(listHeader);
	listHeader.setFont(labelFont);
	listHeader.setBounds(30,185,500,17);
	listHeader.setText(translate(10340015));
	listHeader.setVisible(false);
	taskList.addListSelectionListener(new TaskSelectionListener());
	// The certificate list and its header stay hidden until setTaskList supplies choices.
	taskScroll=new JScrollPane();	
	taskScroll.setBounds(30,210,500,60);
	taskScroll.setViewportView(taskList);
	taskList.setLayoutOrientation(JList.VERTICAL);
	taskScroll.setVisible(false);
	add(taskScroll);
	headerLabel.setText(translate(10340001));
	taskCountLabel.setText(translate(10340002));
	totalLabel.setText(translate(10340003));
	doneLabel.setText(translate(10340004));
	averageLabel.setText(translate(10340005));
	statusValue.setText(translate(10340006));
	remainingLabel.setText(translate(10340007));
	elapsedLabel.setText(translate(10340014));
    }

    
    /**
     * Places the bar at y 160+17*no, so no is the zero-based row; no 2 gives y 194. The value 0 of
     * maximum 1 holds until the task reports real counts. The task count label picks its singular
     * or plural word from the number of tasks added so far.
     */
    public SignatureTask addTask(CardSignUnit item,int no,String label) {
	JProgressBar bar=new JProgressBar();
	bar.setForeground(new Color(53,59,135));
	bar.setBackground(getBackground());
	bar.setBounds(30,160+17*no,400,15);
	bar.setValue(0);
	bar.setMaximum(1);
	bar.setString(translate(10280102)+" "+(1+no));
	bar.setStringPainted(true);
	add(bar);	    
	SignatureTask task=new SignatureTask(item,label,this,bar);
	tasks.add(task);
	int size=tasks.size();
	taskCountLabel.setText(translate(10340002)+size+" "+
	    translate(size==1?10280102:10280111));
	return task;
    }

    
    public void showMessage(ProgressMessage message) {
	controller.showMessage(message);
    }
    
    
    /**
     * The first call only records the start time. From the second call on, the average divides the
     * time since then by done-1. For example, done 3 reached 10000 ms after the start gives
     * 10000/(1000*2) = 5 s per step, and with total 10 the remaining time is 5*7 = 35 s.
     */
    public void advance() {
	done++;
	if (done<2)
	    startTime=System.currentTimeMillis();
	else {
	    /* average time in seconds per step until now */
	    double averageSecsDone=(double)(System.currentTimeMillis()-startTime)/
		(double)(1000*(done-1));
	    // The pattern keeps at most one fractional digit and drops a zero one, so 5.0 shows as 5.
	    String averageText=(new DecimalFormat("###.#")).format(averageSecsDone);
	    averageValue.setText(averageText+" "+timeUnit);
	    // If done ever exceeds total this is negative, and formatDuration then returns its
	    // fallback message.
	    double remainingSecs=averageSecsDone*(double)(total-done);
	    remainingValue.setText(formatDuration((long)(remainingSecs)));
	    /* Die bis jetzt verstrichene Zeit aus average und done berechnen. */
	    elapsedValue.setText(formatDuration((long)(done*averageSecsDone)));
	}
	doneValue.setText(String.valueOf(done));
    }

    
    public void setTaskList(RemoteCertChoice[] choices) {
	taskList.setListData(choices);
	listHeader.setVisible(true);
	taskScroll.setVisible(true);
    }

    
    /**
     * Takes seconds. Hours and minutes appear only when above zero, with singular words for
     * exactly one. Seconds are added only below an hour, and also when nothing else was written,
     * so 0 gives 0 with the plural unit. 3725 s yields 1 hour 2 minutes with a trailing space and
     * no seconds; 45 s yields 45 seconds.
     */
    private final String formatDuration(long newTimeSec) {
	if (newTimeSec<0)
	    return translate(24070008);
	long mins=newTimeSec/60;
	long hours=mins/60;
	/* only the minutes of the last started hour */
	mins%=60;
	String time="";
	if (hours>0) {
	    String hourLabel=translate(10340010);
	    String hoursLabel=translate(10340011);
	    time+=hours+" "+(hours==1?hourLabel:hoursLabel)+" ";
	}
	if (mins>0) {
	    String minLabel=translate(10340012);
	    String minsLabel=translate(10340013);
	    time+=mins+" "+(mins==1?minLabel:minsLabel)+" ";
	}
	if (hours<=0) {
	    long secs=newTimeSec%60;
	    if (secs>0||time.isEmpty()) {
		String secLabel=translate(10340008);
		time+=secs+" "+(secs==1?secLabel:timeUnit);
	    }
	}
	return time;
    }

    
    /**
     * Sets the status to OK only once every task is finished; with no tasks it does so at once.
     * Nothing here sets the status back.
     */
    public void checkCompletion() {
	for (SignatureTask task:tasks) {
	    if (!task.isFinished())
		return;
	}
	statusValue.setText("OK");
    }
    
    
    /**
     * Takes each task's bar off this panel and empties the list, so the next addTask counts from
     * one again.
     */
    private final void removeTasks() {
	for (SignatureTask task:tasks)
	    task.removeBar(this);
	tasks.clear();
    }
    
    
    /**
     * Tasks and their bars stay in place. Because done returns to zero, the next advance restarts
     * the timer.
     */
    public void reset() {
	totalValue.setText(String.valueOf(total));
	doneValue.setText("0");
	averageValue.setText("...");
	elapsedValue.setText("...");
	remainingValue.setText("...");
	done=0;
	controller.resetProgress();
	setVisible(true);
	controller.validate();
    }

    
    public void close() {
	setVisible(false);
	removeTasks();
	controller.closeProgress();
    }

    
    /**
     * Looks up the message for a key in the message catalog.
     */
    public static String translate(int key) {
	return MessageCatalog.getMessage(key);
    }
 
    
    class TaskSelectionListener implements ListSelectionListener {
	
        @Override
        public void valueChanged(ListSelectionEvent evt) {
            // Forwards the selected choice, which is null when the selection is cleared. Events
            // fired while the selection is still adjusting are forwarded too.
            controller.selectChoice(taskList.getSelectedValue());
        }
        
    }
    
}
