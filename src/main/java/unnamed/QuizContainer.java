/*
 * A container for quiz questions, stacked 10 pixels apart. questionCount counts only items added
 * through addQuestion, and getQuestion finds the n-th Question in item order, skipping other
 * items; an index past the last yields null.
 */
package unnamed;

public final class QuizContainer extends Container {

  private int questionCount = 0;
  public int questionIndex;

  public QuizContainer(Page page) {
    super(page);
    setType("quiz");
    itemSpacing = 10;
  }

  public final int getQuestionCount() {
    return questionCount;
  }

  public final void addQuestion(Question question) {
    addItem(question);
    questionCount++;
  }

  public final Question getQuestion(int index) {
    int selected = 0;
    for (int i = 0; i < items.size(); i++) {
      Element item = ((Element)items.get(i));
      if (item instanceof Question) {
        if (selected == index) {
          return (Question)item;
        }
        selected++;
      }
    }
    return null;
  }

}
